/*
 * Runs WorkFlowService.deployComponent end to end. Rows for three workflow designs and one client
 * application are written to the database, and a deploy turns a design into an XPDL file under
 * metadata/wrkflw. The tests then read that file and the day's deploy log. Each answer is JSON
 * whose status is success, error or exception; results holds the file path or the reason. Output
 * files are deleted before any test, so every file read was written in this run.
 */
package ibase.sd.project.services.wrkflw;

import static ibase.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.utility.CommonConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

class WorkFlowServiceTest {
    /**
     * Stored for T_APP in EXT_AUTH_APPLICATION; a token signed with any other key must be refused.
     */
    static final String KEY = "t-secret";
    /**
     * transDB names the database the user works in, with the same db.name default as TestDb, so
     * the service sees the rows inserted here. The token has no expiry claim.
     */
    static final String JWT_OK = JWT.create().withClaim( "transDB", System.getProperty( "db.name", "wrkflw" ) )
            .sign( Algorithm.HMAC256( KEY ) );
    /**
     * The file is named after the design's flow: T_D1 maps to T_FLOW, so its file is T_FLOW.xml.
     */
    static final String WRKFLW = CommonConstants.JBOSSHOME + "/server/default/deploy/ibase.ear/metadata/wrkflw/";

    @BeforeAll
    static void rows() throws Exception {
        clean();
        // T_D1 has two roles, an unconditional route and two rule-guarded routes. T_D2 has a role
        // expression ending in a colon, and T_D3 has no role. The & and quotes in the values test
        // XML escaping.
        sql( "INSERT INTO EXT_AUTH_APPLICATION VALUES ('T_APP', '" + KEY + "')",
             "INSERT INTO WF_DESIGN VALUES ('T_D1', 'T_FLOW'), ('T_D2', 'T_COLON'), ('T_D3', 'T_NOROLE')",
             "INSERT INTO WF_DESIGN_ROLE VALUES ('T_D1', 1, 'T_EMP', 'emp_code:Number', 'Employee'),"
                     + " ('T_D1', 2, 'T_MGR', '', 'R&D \"lab\"'), ('T_D2', 1, 'T_MGR', 'mgr_code:', 'Manager')",
             "INSERT INTO WF_ACTIVITY VALUES ('T_APPROVE', 'Approve & pay', '0', '0', 'a.Approve', 'run'),"
                     + " ('T_EMAIL', 'Mail', '1', '1', 'a.Mail', 'send')",
             "INSERT INTO WF_ACTIVITY_ARGS VALUES ('T_APPROVE', 'tran_id', 'STRING', ''), ('T_APPROVE', 'amount', 'FLOAT', '0')",
             "INSERT INTO WF_DESIGN_RULE VALUES ('T_D1', 'T_OK', 'CONDITION', 'status > 0 && status < 2', 'status'),"
                     + " ('T_D1', 'T_NO', 'CONDITION', 'status == 2', 'status')",
             "INSERT INTO WF_DESIGN_ROUTE VALUES"
                     + " ('T_D1', 1, 'SUBMIT', 'NO-CONDN', 'T_APPROVE', '{\"tran_id\":\"$REF_ID\",\"n\":5}', '', '', '', 'T_MGR'),"
                     + " ('T_D1', 2, 'T_APPROVE', 'T_OK', 'T_EMAIL', '{\"obj_name\":\"leave\",\"mail_format_code\":\"F1\",\"to\":\"a&b\"}', '', '', '', 'T_EMP'),"
                     + " ('T_D1', 3, 'T_APPROVE', 'T_NO', 'T_END', '', '', '', '', 'T_EMP'),"
                     + " ('T_D2', 1, 'SUBMIT', 'NO-CONDN', 'T_END', '', '', '', '', 'T_MGR'),"
                     + " ('T_D3', 1, 'SUBMIT', 'NO-CONDN', 'T_END', '', '', '', '', 'T_MGR')" );
        // Without this, a test could read stale output, and the no-role test could find a
        // T_NOROLE.xml it did not write.
        for ( String name : new String[] { "T_FLOW", "T_COLON", "T_NOROLE" } ) {
            new File( WRKFLW + name + ".xml" ).delete();
        }
    }

    @AfterAll
    static void clean() throws Exception {
        // Backslash is PostgreSQL's default LIKE escape, so 'T\_%' matches only ids that begin
        // with a literal T_.
        sql( "DELETE FROM EXT_AUTH_APPLICATION WHERE APP_ID = 'T_APP'",
             "DELETE FROM WF_DESIGN WHERE WF_DESIGN_ID LIKE 'T\\_%'",
             "DELETE FROM WF_DESIGN_ROLE WHERE WF_DESIGN_ID LIKE 'T\\_%'",
             "DELETE FROM WF_DESIGN_ROUTE WHERE WF_DESIGN_ID LIKE 'T\\_%'",
             "DELETE FROM WF_DESIGN_RULE WHERE WF_DESIGN_ID LIKE 'T\\_%'",
             "DELETE FROM WF_ACTIVITY WHERE ACTIVITY_CODE LIKE 'T\\_%'",
             "DELETE FROM WF_ACTIVITY_ARGS WHERE ACTIVITY_CODE LIKE 'T\\_%'" );
    }

    static JSONObject deploy( String designId, String projectId, String jwt, String appId ) throws Exception {
        // The HTTP request argument is null; the Response entity is the JSON text.
        return new JSONObject( ( String ) new WorkFlowService().deployComponent( designId, projectId, jwt, appId, null ).getEntity() );
    }

    static String read( String path ) throws Exception {
        return new String( Files.readAllBytes( Paths.get( path ) ), "UTF-8" );
    }

    @Test
    void deploysTheDesignAsXpdlAndLogsTheCall() throws Exception {
        JSONObject answer = deploy( "T_D1", "T_PRJ", JWT_OK, "T_APP" );
        assertEquals( "success", answer.getString( "status" ), answer.toString() );
        String path = answer.getString( "results" );
        // Comparing through File.getPath lets differences in separators between the two strings
        // pass.
        assertEquals( new File( WRKFLW + "T_FLOW.xml" ).getPath(), new File( path ).getPath() );
        String xpdl = read( path );
        // Traced cases: emp_code:Number splits into emp_code: and Number:. T_MGR has an empty
        // expression, so it gets only PRFMR_ROLE_CODE and SIGN_FOR. The start activity takes the
        // flow's name. Route 2's JSON becomes an escaped ROOT argument plus a separate a&amp;b
        // argument. T_APPROVE's two rules make the XOR split, and T_EMAIL and T_END both end the
        // flow.
        for ( String part : new String[] {
                "<Participant Id=\"T_EMP\" Name=\"T_EMP\">",
                "<ExtendedAttribute Name=\"PRFMR_ROLE_EXPR\" Value=\"emp_code:\"/>\n<ExtendedAttribute Name=\"PRFMR_ROLE_EXPR_TYPE\" Value=\"Number:\"/>",
                "<Participant Id=\"T_MGR\" Name=\"T_MGR\">\n<ParticipantType1 Type=\"ROLE\"/>\n<ExtendedAttributes>\n"
                        + "<ExtendedAttribute Name=\"PRFMR_ROLE_CODE\" Value=\"T_MGR\"/>\n<ExtendedAttribute Name=\"SIGN_FOR\" Value=\"R&amp;D &quot;lab&quot;\"/>\n</ExtendedAttributes>",
                "<Application Id=\"T_APPROVE\" Name=\"Approve &amp; pay\">\n<FormalParameters>\n<FormalParameter Id=\"tran_id\" Index=\"1\" Mode=\"IN\">",
                "<FormalParameter Id=\"amount\" Index=\"2\" Mode=\"IN\">\n<DataType>\n<BasicType Type=\"FLOAT\"/>",
                "<ExtendedAttribute Name=\"APPLN_TYPE\" Value=\"JB\"/>",
                "<ExtendedAttribute Name=\"EXEC_MODE\" Value=\"ASYNC\"/>",
                "<Activity Id=\"T_FLOW\" Name=\"T_FLOW\">\n<Implementation><No/></Implementation>\n<Performer>T_EMP</Performer>",
                "<ActualParameters>\n<ActualParameter>$REF_ID</ActualParameter>\n</ActualParameters>",
                "<ActualParameter>&lt;ROOT&gt;&lt;EMAIL_TYPE&gt;&lt;/EMAIL_TYPE&gt;&lt;OBJ_NAME&gt;leave&lt;/OBJ_NAME&gt;",
                "&lt;FORMAT_CODE&gt;F1&lt;/FORMAT_CODE&gt;",
                "<ActualParameter>a&amp;b</ActualParameter>\n</ActualParameters>",
                "<Split Type=\"XOR\">\n<TransitionRefs>\n<TransitionRef Id=\"T_OK\" />\n<TransitionRef Id=\"T_NO\" />",
                "<Transition From=\"T_FLOW\" Id=\"NO-CONDN\" To=\"T_APPROVE\">\n<ExtendedAttributes>",
                "<Transition From=\"T_APPROVE\" Id=\"T_OK\" To=\"T_EMAIL\">\n<Condition Type=\"CONDITION\">status &gt; 0 &amp;&amp; status &lt; 2</Condition>",
                "<ExtendedAttribute Name=\"VAR_NAMES\" Value=\"status\"/>",
                "<ExtendedAttribute Name=\"StartOfWorkflow\" Value=\"T_EMP;T_FLOW;0;0;NOROUTING\"/>\n"
                        + "<ExtendedAttribute Name=\"EndOfWorkflow\" Value=\"T_EMP;T_EMAIL;0;0;NOROUTING\"/>\n"
                        + "<ExtendedAttribute Name=\"EndOfWorkflow\" Value=\"T_EMP;T_END;0;0;NOROUTING\"/>\n"
                        + "<ExtendedAttribute Name=\"ParticipantVisualOrder\" Value=\"T_EMP;T_MGR;\"/>" } ) {
            assertTrue( xpdl.contains( part ), part );
        }
        // Parsing throws if the file is not well-formed XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new File( path ) );
        // One block splits the text into two pieces, giving 1; a duplicated block would give 2.
        assertEquals( 1, xpdl.split( "<TransitionRestrictions>" ).length - 1 );
        // Deploying again must overwrite the file and report the same path.
        assertEquals( path, deploy( "T_D1", "T_PRJ", JWT_OK, "T_APP" ).getString( "results" ) );
        // The log path is dump/deploy/<projectId>/log/log_yyyyMMdd.txt.
        String log = read( CommonConstants.JBOSSHOME + "/dump/deploy/T_PRJ/log/log_"
                + new SimpleDateFormat( "yyyyMMdd" ).format( new Date() ) + ".txt" );
        assertTrue( log.contains( " success " + path ), log );
    }

    @Test
    void refusesAnUnknownApplicationAndAForeignToken() throws Exception {
        JSONObject answer = deploy( "T_D1", "T_PRJ", JWT_OK, "T_NOAPP" );
        assertEquals( "error", answer.getString( "status" ) );
        assertTrue( answer.getString( "results" ).contains( "T_NOAPP" ) );
        answer = deploy( "T_D1", "T_PRJ", JWT.create().withClaim( "transDB", "wrkflw" ).sign( Algorithm.HMAC256( "other" ) ), "T_APP" );
        assertEquals( "error", answer.getString( "status" ) );
        assertTrue( answer.getString( "results" ).contains( "Invalid JWT" ), answer.toString() );
    }

    @Test
    void writesNoLogOutsideTheDeployFolder() throws Exception {
        File outside = new File( CommonConstants.JBOSSHOME + "/dump/T_ESCAPE" );
        // ../T_ESCAPE would put the log folder at dump/T_ESCAPE rather than under dump/deploy.
        // Nothing may be created there, even though the call fails on T_NOAPP.
        deploy( "T_D1", "../T_ESCAPE", JWT_OK, "T_NOAPP" );
        assertFalse( outside.exists() );
    }

    @Test
    void keepsTheDefaultTypeForATrailingColon() throws Exception {
        // Nothing follows the colon, so the type falls back to String: and the expression keeps
        // its colon.
        JSONObject answer = deploy( "T_D2", "T_PRJ", JWT_OK, "T_APP" );
        assertEquals( "success", answer.getString( "status" ), answer.toString() );
        assertTrue( read( answer.getString( "results" ) ).contains( "<ExtendedAttribute Name=\"PRFMR_ROLE_EXPR\" Value=\"mgr_code:\"/>\n"
                + "<ExtendedAttribute Name=\"PRFMR_ROLE_EXPR_TYPE\" Value=\"String:\"/>" ) );
    }

    @Test
    void answersExceptionForADesignWithNoRoles() throws Exception {
        // With no role rows the build fails, and the answer is exception rather than error. No
        // file may be left behind.
        JSONObject answer = deploy( "T_D3", "T_PRJ", JWT_OK, "T_APP" );
        assertEquals( "exception", answer.getString( "status" ) );
        assertTrue( answer.getString( "results" ).startsWith( "Getting exception (" ) );
        assertFalse( new File( WRKFLW + "T_NOROLE.xml" ).exists() );
    }
}
