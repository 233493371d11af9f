/*
 * Checks RoleMaster against a live database. wfValData must return an empty string for a valid
 * form and error XML naming the error code otherwise, and itemChanged must return the fields it
 * fills in. Each call wraps the fields in a one-detail form XML and passes it as all three form
 * documents, with edit flag "A" and the extra parameters in XTRA.
 */
package ibase.sd.project.design.masters.wrkflw;

import static ibase.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class RoleMasterTest {
    /**
     * Read as name=value pairs split on ';', so fillsTheChangeDefaults expects T_USER back as
     * chg_user and T_TERM as chg_term.
     */
    static final String XTRA = "loginCode=T_USER;termId=T_TERM";

    @BeforeAll
    static void rows() throws Exception {
        // Deleting first lets the inserts succeed even after a run that stopped before its
        // @AfterAll.
        clean();
        // T_ROLE is stored without ROLE_ENTITY, which is why loadsTheSavedRoleOnRoleCode expects
        // an empty role_entity.
        sql( "INSERT INTO USERS VALUES ('T_USER')", "INSERT INTO EMPLOYEE VALUES ('T_EMP')",
             "INSERT INTO WF_ROLE (ROLE_CODE, ROLE_TYPE, EVENT_CARR, DESCR, USER_ID, EMAIL_ADDR, DYN_ROLE_REF)"
                     + " VALUES ('T_ROLE', 'S', 'EC', 'Approver', 'T_USER', 'a@b.c', 'REF')" );
    }

    @AfterAll
    static void clean() throws Exception {
        sql( "DELETE FROM USERS WHERE CODE = 'T_USER'", "DELETE FROM EMPLOYEE WHERE EMP_CODE = 'T_EMP'",
             "DELETE FROM WF_ROLE WHERE ROLE_CODE = 'T_ROLE'" );
    }

    /**
     * E.g. form(2, "<userid/>") gives "<Root><Detail2><userid/></Detail2></Root>".
     */
    static String form( int formNo, String fields ) {
        return "<Root><Detail" + formNo + ">" + fields + "</Detail" + formNo + "></Root>";
    }

    static String validate( int formNo, String fields ) throws Exception {
        String xml = form( formNo, fields );
        return new RoleMaster().wfValData( xml, xml, xml, String.valueOf( formNo ), "A", XTRA );
    }

    static String change( int formNo, String fields, String column ) throws Exception {
        String xml = form( formNo, fields );
        return new RoleMaster().itemChanged( xml, xml, xml, String.valueOf( formNo ), column, "A", XTRA );
    }

    @Test
    void validatesARoleHeader() throws Exception {
        // T_NEW is not in WF_ROLE and T_USER is in USERS, so this new role must raise no error.
        assertEquals( "", validate( 1, "<attribute updateFlag=\"A\"/><role_code>T_NEW</role_code><descr>New</descr>"
                + "<role_type>S</role_type><user_id>T_USER</user_id>" ) );
    }

    @Test
    void loadsTheSavedRoleOnRoleCode() throws Exception {
        String answer = change( 1, "<role_code>T_ROLE</role_code>", "role_code" );
        for ( String part : new String[] { "<editFlag>A</editFlag>", "<role_type><![CDATA[S]]></role_type>",
                "<event_carr><![CDATA[EC]]></event_carr>", "<descr><![CDATA[Approver]]></descr>",
                "<user_id><![CDATA[T_USER]]></user_id>", "<email_addr><![CDATA[a@b.c]]></email_addr>",
                "<role_entity><![CDATA[]]></role_entity>", "<dynRoleRef><![CDATA[REF]]></dynRoleRef>" } ) {
            assertTrue( answer.contains( part ), part );
        }
        // An unknown code still gets an answer, with the fields blanked in this order on separate
        // CR LF lines.
        assertTrue( change( 1, "<role_code>T_NONE</role_code>", "role_code" ).contains(
                "<role_type><![CDATA[]]></role_type>\r\n<event_carr><![CDATA[]]></event_carr>\r\n<descr><![CDATA[]]></descr>" ) );
    }

    /**
     * Each row gives the expected error code, then the detail fields. Only id="code" is checked,
     * not the message text. E.g. adding T_ROLE, which rows() already saved, must give ROLAE.
     */
    @ParameterizedTest
    @CsvSource( delimiter = '|', value = {
            "NLROLCODE|<role_code></role_code>",
            "ROLAE|<attribute updateFlag='A'/><role_code>T_ROLE</role_code>",
            "WRDESRVNUL|<descr> </descr>",
            "NULLROLETY|<role_type></role_type>",
            "NULLENTITY|<role_type>D</role_type><role_entity_sql>select 1</role_entity_sql>",
            "NULLENTSQL|<role_type>D</role_type><role_entity>EMP</role_entity>",
            "NULLUSER|<role_type>S</role_type>",
            "USERCODEIV|<user_id>T_NOUSER</user_id><descr></descr>" } )
    void refusesABadRoleHeader( String code, String fields ) throws Exception {
        assertTrue( validate( 1, fields ).contains( "id=\"" + code + "\"" ), code );
    }

    @Test
    void acceptsASavedRoleCodeWhenNotAdding() throws Exception {
        // With updateFlag E the saved code passes, and the answer is empty even though descr,
        // role_type and user_id are absent.
        assertEquals( "", validate( 1, "<attribute updateFlag='E'/><role_code>T_ROLE</role_code>" ) );
    }

    /**
     * The last row leaves the code empty, which CsvSource passes as null. That row has a known
     * user and a known employee, so it must give an empty answer.
     */
    @ParameterizedTest
    @CsvSource( delimiter = '|', value = {
            "NLUSERID|<userid/><emp_code>T_EMP</emp_code>",
            "USERCODEIV|<userid>T_NOUSER</userid><emp_code></emp_code>",
            "NULLEMPCOD|<userid>T_USER</userid><emp_code></emp_code>",
            "EMPCODIV|<userid>T_USER</userid><emp_code>T_NOEMP</emp_code>",
            "|<userid>T_USER</userid><emp_code>T_EMP</emp_code>" } )
    void validatesAUserLine( String code, String fields ) throws Exception {
        String answer = validate( 2, fields );
        assertTrue( code == null ? answer.isEmpty() : answer.contains( "id=\"" + code + "\"" ), answer );
    }

    @ParameterizedTest
    @CsvSource( { "1", "2" } )
    void fillsTheChangeDefaults( int formNo ) throws Exception {
        // Both forms get today's date in dd/MM/yyyy, the pattern used when appl.date.format is
        // unset, then the user and terminal from XTRA.
        assertTrue( change( formNo, "", "itm_default" ).contains( "<Detail" + formNo + ">\r\n<chg_date><![CDATA["
                + new SimpleDateFormat( "dd/MM/yyyy" ).format( new Date() ) + "]]></chg_date>\r\n"
                + "<chg_user><![CDATA[T_USER]]></chg_user>\r\n<chg_term><![CDATA[T_TERM]]></chg_term>" ) );
    }
}
