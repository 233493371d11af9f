/*
 * Builds an XPDL 1.0 workflow package as text from the rows of one workflow design in the
 * transaction database and writes it to a .xml file under a metadata/wrkflw directory below
 * CommonConstants.JBOSSHOME. buildWrkflwXPDL is the entry point: it opens one connection, reads
 * the file name from WF_DESIGN, and returns at once if that file already exists. Otherwise it
 * appends fixed header markup, then the sections returned by buildParticipants, buildApplications,
 * buildActivities, buildTransitions and buildExtendedAttributes in that order, all on the same
 * connection, and hands the text to createWrkflwXPDL and writeFile. The userInfo field, set at the
 * start of buildWrkflwXPDL, is read by the private builders only for logging. Each builder wraps
 * its failures in ITMException, so a failure in any section stops the whole file from being
 * written.
 */
package ibase.sd.project.deploy.wrkflw;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.codehaus.jettison.json.JSONObject;

/**
 * Holds no state between calls except the user set by the last buildWrkflwXPDL or setUserInfo
 * call, so one instance should not serve two users at the same time.
 */
public class WrkflwXPDLObject {
    /**
     * Logging context only; buildWrkflwXPDL assigns it before any private builder runs, so the
     * builders always log against the caller passed to that method.
     */
    private UserInfoBean userInfo = null;
    /**
     * Used only for encodeXMLString, which escapes free-text values such as descriptions, rule
     * expressions and activity parameters before they go into attributes or element bodies.
     */
    private E12GenericUtility genericUtility = new E12GenericUtility();

    /**
     * Returns the path of the workflow's XPDL file, generating it only when it is not already on
     * disk. The user bean must be non-null, because its getTransDB() picks the database. Checked
     * ITMExceptions from the builders are rethrown unchanged and any other exception is wrapped,
     * so callers see only ITMException.
     */
    public String buildWrkflwXPDL( String wfDesignId, UserInfoBean userInfo ) throws ITMException {
        BaseLogger.log( "3", userInfo, null, "In buildWrkflwXPDL" );
        Connection conn = null;
        String workflowFileName = "";
        try {
            setUserInfo( userInfo );
            ConnDriver connDriver = new ConnDriver();
            // The single connection opened here is passed to every builder and closed in the
            // finally block, which also runs on the early return for an existing file.
            conn = connDriver.getConnectDB( userInfo.getTransDB() );
            connDriver = null;
            // The XPDL_FILE column supplies the file name, the Package and WorkflowProcess ids,
            // and the id of the generated start activity. If the design id has no row, the name is
            // the empty string, so the file becomes just ".xml" and those ids are empty.
            String workflowName = getWorkflowName( wfDesignId, conn );
            // <JBOSSHOME>/server/default/deploy/ibase.ear/metadata/wrkflw
            String filePath = new StringBuilder().append( CommonConstants.JBOSSHOME ).append( File.separator )
                    .append( "server" ).append( File.separator ).append( "default" ).append( File.separator )
                    .append( "deploy" ).append( File.separator ).append( "ibase.ear" ).append( File.separator )
                    .append( "metadata" ).append( File.separator ).append( "wrkflw" ).toString();
            // Only ".xml" is added, so the stored XPDL_FILE value is expected to hold a bare name
            // with no extension. For example, "LEAVE_APPR" gives "LEAVE_APPR.xml".
            String fileName = new StringBuilder().append( workflowName ).append( ".xml" ).toString();
            // Built the same way as the path that createWrkflwXPDL returns, so the existence check
            // and the written file point at the same location.
            File xpdlFileObj = new File( new StringBuilder().append( filePath ).append( File.separator )
                    .append( fileName ).toString() );
            /**
             * if file exists return the absolute file path else create a new xml file
             */
            if ( xpdlFileObj.exists() ) {
                BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "(" ).append( fileName ).append( ") already exist at (" ).append( filePath ).append( ") path." ).toString() );
                // An existing file is never rebuilt or compared with the database. Edits to the
                // design show up only after the file has been removed and this method runs again.
                return new StringBuilder().append( filePath ).append( File.separator ).append( fileName ).toString();
            }
            // One timestamp, taken in the server's default time zone, is used for both Created
            // elements so the package header and the process header always agree.
            String timeStamp = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() );
            StringBuilder workFlowString = new StringBuilder();
            // The declaration names UTF-8. The bytes are actually written by writeFile, which
            // decides the real encoding.
            workFlowString.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
            // The workflow name is used as both Id and Name of the Package, exactly as stored in
            // XPDL_FILE.
            workFlowString
                    .append( new StringBuilder().append( "\n<Package Id=\"" ).append( workflowName ).append( "\" Name=\"" ).append( workflowName ).append( "\" xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" xmlns:xpdl=\"http://www.wfmc.org/2002/XPDL1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.wfmc.org/2002/XPDL1.0 http://wfmc.org/standards/docs/TC-1025_schema_10_xpdl.xsd\">" ).toString() );
            // The header values and the closing MadeBy/Version attributes are fixed strings. Only
            // the timestamp and the workflow name change from one design to another.
            workFlowString.append( "\n<PackageHeader>" );
            workFlowString.append( "\n<XPDLVersion>1.0</XPDLVersion>" );
            workFlowString.append( "\n<Vendor>Together</Vendor>" );
            workFlowString.append( new StringBuilder().append( "\n<Created>" ).append( timeStamp ).append( "</Created>" ).toString() );
            workFlowString.append( "\n</PackageHeader>" );
            workFlowString.append( "\n<RedefinableHeader PublicationStatus=\"UNDER_TEST\"/>" );
            workFlowString.append( "\n<ConformanceClass GraphConformance=\"NON_BLOCKED\"/>" );
            workFlowString.append( "\n<WorkflowProcesses>" );
            // The process uses the same id as the package and as the start activity built in
            // buildActivities. The SUBMIT transitions in buildTransitions point to this id.
            workFlowString.append( new StringBuilder().append( "\n<WorkflowProcess AccessLevel=\"PUBLIC\" Id=\"" ).append( workflowName ).append( "\" Name=\"" ).append( workflowName ).append( "\">" ).toString() );
            workFlowString.append( "\n<ProcessHeader DurationUnit=\"D\">" );
            workFlowString.append( new StringBuilder().append( "\n<Created>" ).append( timeStamp ).append( "</Created>" ).toString() );
            workFlowString.append( "\n</ProcessHeader>" );
            workFlowString.append( "\n<RedefinableHeader PublicationStatus=\"UNDER_TEST\"/>" );

            // building workflow components
            workFlowString.append( buildParticipants( wfDesignId, conn ) );
            // The append order matches the XPDL 1.0 sequence inside WorkflowProcess: Participants,
            // Applications, Activities, Transitions, ExtendedAttributes. Reordering these calls
            // would produce a document that does not follow the schema.
            workFlowString.append( buildApplications( wfDesignId, conn ) );
            // buildActivities and buildExtendedAttributes each read the role list again through
            // getParticipants, so a design with no WF_DESIGN_ROLE rows fails at this point, before
            // any transitions are built.
            workFlowString.append( buildActivities( wfDesignId, workflowName, conn ) );
            // Transition ids are rule codes. They must match the TransitionRef ids that
            // buildActivities wrote for activities with several outgoing routes.
            workFlowString.append( buildTransitions( wfDesignId, workflowName, conn ) );
            workFlowString.append( buildExtendedAttributes( wfDesignId, workflowName, conn ) );

            workFlowString.append( "\n</WorkflowProcess>" );
            workFlowString.append( "\n</WorkflowProcesses>" );
            // These package-level extended attributes sit outside WorkflowProcesses, so they are
            // the last children of Package.
            workFlowString.append( "\n<ExtendedAttributes>" );
            workFlowString.append( "\n<ExtendedAttribute Name=\"MadeBy\" Value=\"JaWE\" />" );
            workFlowString.append( "\n<ExtendedAttribute Name=\"Version\" Value=\"1.4.2\" />" );
            workFlowString.append( "\n</ExtendedAttributes>" );
            workFlowString.append( "\n</Package>" );
            // Logs the complete document before the write, so the generated text can be inspected
            // even if the file write then fails.
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "[FINAL] workFlowString : [" ).append( workFlowString ).append( "]" ).toString() );
            //Writing XPDL Data with name of design in folder wrkflw
            workflowFileName = createWrkflwXPDL( filePath, fileName, workFlowString.toString() );

        } catch ( ITMException e ) {
            // ITMExceptions from the builders already carry their cause, so they are rethrown as
            // they are rather than wrapped a second time.
            e.printStackTrace();
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "ITMException :: buildWrkflwXPDL : [" ).append( e.getMessage() ).append( "]" ).toString() );
            throw e;
        } catch ( Exception e ) {
            // Any other failure, such as a NullPointerException from a null user bean, is wrapped
            // so the method only ever throws ITMException.
            e.printStackTrace();
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "Exception :: buildWrkflwXPDL : [" ).append( e.getMessage() ).append( "]" ).toString() );
            throw new ITMException( e );
        } finally {
            // closing connection
            try {
                // Setting conn to null after closing guards against a second close. A failure
                // while closing is only printed and does not replace the method's result or
                // exception.
                if ( conn != null ) {
                    conn.close();
                    conn = null;
                }
            } catch ( SQLException e ) {
                e.printStackTrace();
            }
        }
        // Reached only after a successful write. It holds the filePath-plus-name string that
        // createWrkflwXPDL returns.
        return workflowFileName;
    }

    // Get the Workflow Name
    private String getWorkflowName( String wfDesignId, Connection conn ) throws ITMException {
        // Stays the empty string when no WF_DESIGN row matches, so callers get "" rather than null
        // in that case.
        String workflowName = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // WF_DESIGN_ID is bound as a parameter. Only the XPDL_FILE column is read.
            String workflowNameSql = "SELECT XPDL_FILE FROM WF_DESIGN WHERE WF_DESIGN_ID = ? ";
            pstmt = conn.prepareStatement( workflowNameSql );
            pstmt.setString( 1, wfDesignId );
            rs = pstmt.executeQuery();
            // Only the first matching row is used. Any further rows for the same id are ignored.
            if ( rs.next() ) {
                workflowName = rs.getString( "XPDL_FILE" );
            }
            // closing connections
            rs.close();
            // The statement and result set are closed here on success and set to null, so the
            // finally block skips them. The finally block closes them only when an exception cut
            // this path short.
            rs = null;
            pstmt.close();
            pstmt = null;
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "workflowName : [" ).append( workflowName ).append( "]" ).toString() );
        } catch ( Exception e ) {
            e.printStackTrace();
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "Exception :: getWorkflowName : [" ).append( e.getMessage() ).append( "]" ).toString() );
            throw new ITMException( e );
        } finally {
            // closing connection
            try {
                if ( rs != null ) {
                    rs.close();
                    rs = null;
                }
                if ( pstmt != null ) {
                    pstmt.close();
                    pstmt = null;
                }
            } catch ( SQLException se ) {
                se.printStackTrace();
            }
        }
        return workflowName;
    }

    // Get the Workflow Participants
    private String getParticipants( String wfDesignId, Connection conn ) throws ITMException {
        // Returns each role code of the design followed by ";" in LINE_NO order. For example, rows
        // ADMIN and APPR give "ADMIN;APPR;". With no rows it returns "", which makes the substring
        // calls in buildActivities and buildExtendedAttributes throw.
        String participantsList = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Same table and ordering as buildParticipants, so the first code here is the first
            // Participant written and the one chosen as the initial performer.
            String participantsSql = "SELECT ROLE_CODE FROM WF_DESIGN_ROLE WHERE WF_DESIGN_ID = ? ORDER BY LINE_NO";
            pstmt = conn.prepareStatement( participantsSql );
            pstmt.setString( 1, wfDesignId );
            rs = pstmt.executeQuery();
            while ( rs.next() ) {
                // Each code gets its own trailing separator, including the last one. That is why
                // callers cut at the first ";" and why ParticipantVisualOrder ends with ";".
                participantsList = new StringBuilder().append( participantsList )
                        .append( E12GenericUtility.checkNull( rs.getString( "ROLE_CODE" ) ) ).append( ";" ).toString();
            }
            // closing connections
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "participantsList : [" ).append( participantsList ).append( "]" ).toString() );
        } catch ( Exception e ) {
            e.printStackTrace();
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "Exception :: getParticipants : [" ).append( e.getMessage() ).append( "]" ).toString() );
            throw new ITMException( e );
        } finally {
            // closing connections
            try {
                if ( rs != null ) {
                    rs.close();
                    rs = null;
                }
                if ( pstmt != null ) {
                    pstmt.close();
                    pstmt = null;
                }
            } catch ( SQLException se ) {
                se.printStackTrace();
            }
        }
        return participantsList;
    }

    // building Participants
    private String buildParticipants( String wfDesignId, Connection conn ) throws ITMException {
        // Emits one Participant per WF_DESIGN_ROLE row in LINE_NO order. The role code is the
        // Participant Id that Performer elements in buildActivities refer to.
        StringBuilder workFlowParticipantsString = new StringBuilder();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            BaseLogger.log( "3", userInfo, null, "PARTICIPANTS" );
            workFlowParticipantsString.append( "\n<Participants>" );
            // DESCR becomes the SIGN_FOR value. ROLE_SQL_INPUT supplies the optional performer
            // expression and its type. LINE_NO is selected but used only for ordering.
            String participantsSql = "SELECT ROLE_CODE, LINE_NO, ROLE_SQL_INPUT, DESCR FROM WF_DESIGN_ROLE "
                    + " WHERE WF_DESIGN_ID = ? "
                    + " ORDER BY LINE_NO";
            pstmt = conn.prepareStatement( participantsSql );
            pstmt.setString( 1, wfDesignId );
            rs = pstmt.executeQuery();

            while ( rs.next() ) {
                // checkNull is applied to every column before use, so the later length and indexOf
                // checks run on the values it returns rather than on raw JDBC nulls.
                String participantId = E12GenericUtility.checkNull( rs.getString( "ROLE_CODE" ) );
                String participantValue = E12GenericUtility.checkNull( rs.getString( "ROLE_SQL_INPUT" ) );
                String participantDescr = E12GenericUtility.checkNull( rs.getString( "DESCR" ) );
                // Default type used when the expression has no colon or an empty type part. For
                // example, "EMP_CODE" with no colon is written unchanged as the expression with
                // type "String:", and no colon is added to the expression.
                String participantType = "String:";
                if ( participantValue.indexOf( ":" ) != -1 ) {
                    // Only the first two pieces of the split are used: "EXPR:TYPE" gives an
                    // expression of "EXPR:" and a type of "TYPE:". With "EXPR:" (trailing colon)
                    // the limit -1 keeps the empty trailing piece, so the type stays "String:".
                    // Any text after a second colon is ignored.
                    String[] participantValueArr = participantValue.split( ":", -1 );
                    participantValue = new StringBuilder().append(
                            E12GenericUtility.checkNull( participantValueArr[ 0 ] ) ).append( ":" ).toString();
                    if ( 0 < E12GenericUtility.checkNull( participantValueArr[ 1 ] ).length() ) {
                        participantType = new StringBuilder().append(
                                E12GenericUtility.checkNull( participantValueArr[ 1 ] ) ).append( ":" ).toString();
                    }
                }
                // The role code is used as both Id and Name, without XML escaping. Only the
                // description below is passed through encodeXMLString.
                workFlowParticipantsString.append( new StringBuilder().append( "\n<Participant Id=\"" ).append(
                        participantId ).append( "\" Name=\"" )
                        .append( participantId ).append( "\">" ).toString() );

                // Every participant is written as a ROLE, whatever the role code or expression
                // holds.
                workFlowParticipantsString.append( "\n<ParticipantType1 Type=\"ROLE\"/>" );
                workFlowParticipantsString.append( "\n<ExtendedAttributes>" );
                workFlowParticipantsString.append( new StringBuilder().append(
                        "\n<ExtendedAttribute Name=\"PRFMR_ROLE_CODE\" Value=\"" ).append( participantId )
                        .append( "\"/>" ).toString() );
                // The description is escaped because it is free text. Quotes or ampersands in it
                // would otherwise break the attribute.
                workFlowParticipantsString.append( new StringBuilder().append(
                        "\n<ExtendedAttribute Name=\"SIGN_FOR\" Value=\"" ).append( genericUtility.encodeXMLString( participantDescr ) )
                        .append( "\"/>" ).toString() );
                // if participant value is there then add Name=\"PRFMR_ROLE_EXPR\", Name=\"PRFMR_ROLE_EXPR_TYPE\" AttributeTags
                if ( participantValue != null && participantValue.length() > 0 ) {
                    // Both PRFMR_ROLE_EXPR and PRFMR_ROLE_EXPR_TYPE are written together, or
                    // neither is. They are skipped only when the expression is empty after
                    // checkNull, and a value of ":" alone still produces them.
                    workFlowParticipantsString
                            .append( new StringBuilder().append( "\n<ExtendedAttribute Name=\"PRFMR_ROLE_EXPR\" Value=\"" ).append( participantValue ).append( "\"/>" ).toString() );
                    workFlowParticipantsString.append( new StringBuilder().append(
                            "\n<ExtendedAttribute Name=\"PRFMR_ROLE_EXPR_TYPE\" Value=\"" ).append( participantType )
                            .append( "\"/>" ).toString() );
                }
                // Every Participant closes its ExtendedAttributes and itself inside the loop, so
                // the section is well formed even when the expression attributes are skipped.
                workFlowParticipantsString.append( "\n</ExtendedAttributes>" );
                workFlowParticipantsString.append( "\n</Participant>" );
            }
            // closing connections
            rs.close();
            // Nulling after an early close lets the finally block tell which resources are still
            // open when an exception happens.
            rs = null;
            pstmt.close();
            pstmt = null;

            // With no role rows the result is an empty Participants element, but buildActivities
            // then fails on the empty role list.
            workFlowParticipantsString.append( "\n</Participants>" );
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "workFlowParticipantsString : [" ).append(
                    workFlowParticipantsString ).append( "]" ).toString() );
        } catch ( Exception e ) {
            e.printStackTrace();
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "Exception :: buildParticipants : [" ).append( e.getMessage() ).append( "]" ).toString() );
            throw new ITMException( e );
        } finally {
            // closing connection
            try {
                if ( rs != null ) {
                    rs.close();
                    rs = null;
                }
                if ( pstmt != null ) {
                    pstmt.close();
                    pstmt = null;
                }
            } catch ( SQLException se ) {
                se.printStackTrace();
            }
        }
        // Returned as a fragment starting with a newline, ready to be appended directly after the
        // process RedefinableHeader.
        return workFlowParticipantsString.toString();
    }

    // building Applications
    private String buildApplications( String wfDesignId, Connection conn ) throws ITMException {
        // Produces one Application per activity used by the design's routes. Three nested queries
        // run per row: the distinct activity codes, their WF_ACTIVITY rows, and each activity's
        // arguments. The pstmt2/pstmt3 handles are reopened inside the loops and closed at the end
        // of each pass.
        StringBuilder workFlowApplicationString = new StringBuilder();
        PreparedStatement pstmt = null;
        PreparedStatement pstmt2 = null;
        PreparedStatement pstmt3 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null;
        try {
            BaseLogger.log( "3", userInfo, null, "APPLICATIONS" );
            workFlowApplicationString.append( "\n<Applications>" );
            // DISTINCT makes an activity reached by several routes produce its Application only
            // once, even though buildActivities writes one Activity per route.
            String applicationSql = "SELECT DISTINCT ACTIVITY_CODE FROM WF_DESIGN_ROUTE WHERE WF_DESIGN_ID = ?";
            pstmt = conn.prepareStatement( applicationSql );
            pstmt.setString( 1, wfDesignId );
            rs = pstmt.executeQuery();
            while ( rs.next() ) {
                String activityCode = E12GenericUtility.checkNull( rs.getString( "ACTIVITY_CODE" ) );
                BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "activityCode : [" ).append(
                        activityCode ).append( "]" ).toString() );

                // The statement is prepared again for every distinct code. A code with no
                // WF_ACTIVITY row gives no Application, while its Activity still names it as Tool.
                String applicationSql2 = "SELECT ACTIVITY_CODE, DESCR, ACTIVITY_TYPE, INVOKE_SYNC, CLASS_NAME,"
                        + " METHOD_NAME "
                        + " FROM WF_ACTIVITY "
                        + " WHERE ACTIVITY_CODE = ?";
                pstmt2 = conn.prepareStatement( applicationSql2 );
                pstmt2.setString( 1, activityCode );
                rs2 = pstmt2.executeQuery();
                // One Application is appended per WF_ACTIVITY row for the code. A single row per
                // code gives one Application with the activity code as its Id.
                while ( rs2.next() ) {
                    String activityType = E12GenericUtility.checkNull( rs2.getString( "ACTIVITY_TYPE" ) );
                    String activityDescr = E12GenericUtility.checkNull( rs2.getString( "DESCR" ) );
                    String execMode = E12GenericUtility.checkNull( rs2.getString( "INVOKE_SYNC" ) );
                    String className = E12GenericUtility.checkNull( rs2.getString( "CLASS_NAME" ) );
                    String methodName = E12GenericUtility.checkNull( rs2.getString( "METHOD_NAME" ) );
                    // Only the value "0" is translated, to "JB". Any other ACTIVITY_TYPE,
                    // including an empty one, is written unchanged as APPLN_TYPE.
                    if ( "0".equalsIgnoreCase( activityType ) ) {
                        activityType = "JB";
                    }
                    // Exactly "0" means SYNC. Every other value, including "1" or an empty column,
                    // becomes ASYNC.
                    if ( "0".equalsIgnoreCase( execMode ) ) {
                        execMode = "SYNC";
                    } else {
                        execMode = "ASYNC";
                    }
                    // The Application Id is the activity code, so it matches the Tool Id written
                    // for that activity in buildActivities. The description is escaped because it
                    // is free text.
                    workFlowApplicationString.append( new StringBuilder().append( "\n<Application Id=\"" ).append(
                            activityCode ).append( "\" Name=\"" )
                            .append( genericUtility.encodeXMLString( activityDescr ) ).append( "\">" ).toString() );
                    // The arguments are queried inside the WF_ACTIVITY loop, so each matching
                    // activity row gets its own FormalParameters block read from the same argument
                    // rows.
                    String applicationSql3 = "SELECT ARG_NAME, ARG_TYPE, ARG_DEF_VALUE FROM WF_ACTIVITY_ARGS "
                            + " WHERE ACTIVITY_CODE = ?";
                    pstmt3 = conn.prepareStatement( applicationSql3 );
                    pstmt3.setString( 1, activityCode );
                    rs3 = pstmt3.executeQuery();
                    // FormalParameters is always written, even when empty. An activity with no
                    // WF_ACTIVITY_ARGS rows gets an empty element.
                    workFlowApplicationString.append( "\n<FormalParameters>" );
                    // Index starts at 1 for each Application. With no ORDER BY, the numbering
                    // follows the order in which the database returns the argument rows.
                    int index = 1;
                    while ( rs3.next() ) {
                        String argName = E12GenericUtility.checkNull( rs3.getString( "ARG_NAME" ) );
                        String argType = E12GenericUtility.checkNull( rs3.getString( "ARG_TYPE" ) );
                        BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "argName : [" ).append(
                                argName ).append( "], argType : [" ).append( argType ).append( "]" ).toString() );

                        // Every parameter is declared as input only. ARG_TYPE is placed straight
                        // into BasicType Type, so it must already hold an XPDL basic type name.
                        workFlowApplicationString.append( new StringBuilder().append( "\n<FormalParameter Id=\"" ).append( argName ).append( "\" Index=\"" ).append( index ).append( "\" Mode=\"IN\">" ).toString() );
                        workFlowApplicationString.append( "\n<DataType>" );
                        workFlowApplicationString.append( new StringBuilder().append( "\n<BasicType Type=\"" ).append(
                                argType ).append( "\"/>" ).toString() );
                        workFlowApplicationString.append( "\n</DataType>" );
                        workFlowApplicationString.append( "\n</FormalParameter>" );
                        // For example, arguments A and B give Index 1 and Index 2, and the next
                        // Application starts again from 1.
                        index++;
                    }
                    // closing connections
                    rs3.close();
                    // Closed on every pass so only one argument cursor is open at a time. Nulling
                    // lets the finally block skip handles that are already closed.
                    rs3 = null;
                    pstmt3.close();
                    pstmt3 = null;

                    // The extended attributes follow FormalParameters because XPDL places
                    // ExtendedAttributes after the parameters inside an Application.
                    workFlowApplicationString.append( "\n</FormalParameters>" );
                    workFlowApplicationString.append( "\n<ExtendedAttributes>" );
                    // CLASS_NAME and METHOD_NAME are copied without escaping into COMP_NAME and
                    // METHOD_NAME, next to the translated type and execution mode.
                    workFlowApplicationString.append( new StringBuilder().append(
                            "\n<ExtendedAttribute Name=\"APPLN_TYPE\" Value=\"" ).append( activityType )
                            .append( "\"/>" ).toString() );
                    workFlowApplicationString.append( new StringBuilder().append(
                            "\n<ExtendedAttribute Name=\"COMP_NAME\" Value=\"" ).append( className )
                            .append( "\"/>" ).toString() );
                    workFlowApplicationString.append( new StringBuilder().append(
                            "\n<ExtendedAttribute Name=\"METHOD_NAME\" Value=\"" ).append( methodName )
                            .append( "\"/>" ).toString() );
                    workFlowApplicationString.append( new StringBuilder().append(
                            "\n<ExtendedAttribute Name=\"EXEC_MODE\" Value=\"" ).append( execMode ).append(
                            "\"/>" ).toString() );
                    workFlowApplicationString.append( "\n</ExtendedAttributes>" );
                    workFlowApplicationString.append( "\n</Application>" );
                }
                // closing connections
                rs2.close();
                // The WF_ACTIVITY statement is closed at the end of each distinct code, before the
                // next code prepares a fresh one.
                rs2 = null;
                pstmt2.close();
                pstmt2 = null;
            }
            // closing connections
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            workFlowApplicationString.append( "\n</Applications>" );
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "workFlowApplicationString : [" ).append(
                    workFlowApplicationString ).append( "]" ).toString() );
        } catch ( Exception e ) {
            e.printStackTrace();
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "Exception :: buildApplications : [" ).append( e.getMessage() ).append( "]" ).toString() );
            throw new ITMException( e );
        } finally {
            // closing connection
            try {
                // Closes any of the three cursors and statements that an exception left open. A
                // failure while closing is printed and not rethrown, so it does not hide the
                // original ITMException.
                if ( rs != null ) {
                    rs.close();
                    rs = null;
                }
                if ( pstmt != null ) {
                    pstmt.close();
                    pstmt = null;
                }
                if ( rs2 != null ) {
                    rs2.close();
                    rs2 = null;
                }
                if ( pstmt2 != null ) {
                    pstmt2.close();
                    pstmt2 = null;
                }
                if ( rs3 != null ) {
                    rs3.close();
                    rs3 = null;
                }
                if ( pstmt3 != null ) {
                    pstmt3.close();
                    pstmt3 = null;
                }
            } catch ( SQLException se ) {
                se.printStackTrace();
            }
        }
        // The Applications element is written even when no route exists, in which case it is
        // empty.
        return workFlowApplicationString.toString();
    }

    // building Transitions
    private String buildTransitions( String wfDesignId, String workflowName, Connection conn ) throws ITMException {
        // Emits one Transition per WF_DESIGN_ROUTE row in LINE_NO order. The LEFT OUTER JOIN keeps
        // routes whose rule code has no WF_DESIGN_RULE row; their RULE_TYPE and RULE_EXPRESSION
        // come back null and go through checkNull.
        StringBuilder workFlowTransitionString = new StringBuilder();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            BaseLogger.log( "3", userInfo, null, "TRANSITIONS" );
            workFlowTransitionString.append( "\n<Transitions>" );
            // ACTIVITY_INPUT, ROUTE_NAME, ROUTE_BLOCK and RULE_INPUT are selected but are not read
            // in the loop below.
            String transitionSql = "SELECT ROUTE.ACTIVITY_CODE__PREV, ROUTE.RULE_CODE, ROUTE.ACTIVITY_CODE, ROUTE.ACTIVITY_INPUT, ROUTE.ROUTE_NAME, ROUTE.ROUTE_BLOCK, "
                    + " RULE.RULE_TYPE, RULE.RULE_EXPRESSION, RULE.EXPRESSION_INPUT, ROUTE.RULE_INPUT"
                    + " FROM WF_DESIGN_ROUTE ROUTE LEFT OUTER JOIN WF_DESIGN_RULE RULE "
                    + " ON ROUTE.WF_DESIGN_ID = RULE.WF_DESIGN_ID AND ROUTE.RULE_CODE = RULE.RULE_CODE "
                    + " WHERE ROUTE.WF_DESIGN_ID = ? ORDER BY ROUTE.LINE_NO";
            pstmt = conn.prepareStatement( transitionSql );
            pstmt.setString( 1, wfDesignId );
            rs = pstmt.executeQuery();
            // Each route row becomes exactly one Transition, so two routes with the same rule code
            // produce two Transitions with the same Id.
            while ( rs.next() ) {
                String ruleCode = E12GenericUtility.checkNull( rs.getString( "RULE_CODE" ) );
                String transitionFrom = E12GenericUtility.checkNull( rs.getString( "ACTIVITY_CODE__PREV" ) );
                String transitionTo = E12GenericUtility.checkNull( rs.getString( "ACTIVITY_CODE" ) );
                String transitionType = E12GenericUtility.checkNull( rs.getString( "RULE_TYPE" ) );
                String transitionExpression = E12GenericUtility.checkNull( rs.getString(
                        "RULE_EXPRESSION" ) );
                String transitionExprInput = E12GenericUtility.checkNull( rs.getString(
                        "EXPRESSION_INPUT" ) );
                BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "ruleCode : [" ).append( ruleCode ).append( "]" ).toString() );
                BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "transitionFrom : [" )
                        .append( transitionFrom ).append( "]" ).toString() );
                BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "transitionTo : [" ).append(
                        transitionTo ).append( "]" ).toString() );
                BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "transitionType : [" )
                        .append( transitionType ).append( "]" ).toString() );
                BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "transitionExpression : [" ).append( transitionExpression ).append( "]" ).toString() );
                BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "transitionExprInput : [" ).append( transitionExprInput ).append( "]" ).toString() );
                // Routes stored as starting from SUBMIT, in any case, are redirected to the
                // generated start activity, whose Id is the workflow name. For example, SUBMIT to
                // APPR becomes From="LEAVE_APPR" To="APPR".
                if ( "SUBMIT".equalsIgnoreCase( transitionFrom ) ) {
                    transitionFrom = workflowName;
                }
                // The rule code is the Transition Id. buildActivities writes the same codes as
                // TransitionRef ids for activities with more than one outgoing route.
                workFlowTransitionString.append( new StringBuilder().append( "\n<Transition From=\"" ).append(
                        transitionFrom ).append( "\" Id=\"" )
                        .append( ruleCode ).append( "\" To=\"" ).append( transitionTo ).append( "\">" ).toString() );
                // A rule code of NO-CONDN, in any case, is an unconditional route: no Condition
                // element and no VAR_NAMES attribute is written for it.
                if ( !"NO-CONDN".equalsIgnoreCase( ruleCode ) ) {
                    // The expression is escaped because it can contain comparison operators such
                    // as "<". The rule type is written as is into the Type attribute.
                    workFlowTransitionString.append( new StringBuilder().append( "\n<Condition Type=\"" )
                            .append( transitionType ).append( "\">" ).append( genericUtility.encodeXMLString( transitionExpression ) )
                            .append( "</Condition>" ).toString() );
                }
                // RoutingType NOROUTING is written for every transition, conditional or not.
                workFlowTransitionString.append( "\n<ExtendedAttributes>" );
                workFlowTransitionString.append(
                        "\n<ExtendedAttribute Name=\"RoutingType\" Value=\"NOROUTING\"/>" );
                // Uses the same NO-CONDN test as the Condition above, so VAR_NAMES appears exactly
                // when a Condition does.
                if ( !"NO-CONDN".equalsIgnoreCase( ruleCode ) ) {
                    workFlowTransitionString.append( new StringBuilder().append(
                            "\n<ExtendedAttribute Name=\"VAR_NAMES\" Value=\"" ).append( transitionExprInput )
                            .append( "\"/>" ).toString() );
                }
                workFlowTransitionString.append( "\n</ExtendedAttributes>" );
                // Each Transition is closed inside the loop, so the section stays balanced for any
                // number of routes, including none.
                workFlowTransitionString.append( "\n</Transition>" );
            }
            // closing connections
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            // An empty route table gives an empty Transitions element.
            workFlowTransitionString.append( "\n</Transitions>" );
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "workFlowTransitionString : [" )
                    .append( workFlowTransitionString ).append( "]" ).toString() );
        } catch ( Exception e ) {
            e.printStackTrace();
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "Exception :: buildTransitions : [" ).append( e.getMessage() ).append( "]" ).toString() );
            throw new ITMException( e );
        } finally {
            // closing connection
            try {
                if ( rs != null ) {
                    rs.close();
                    rs = null;
                }
                if ( pstmt != null ) {
                    pstmt.close();
                    pstmt = null;
                }
            } catch ( SQLException se ) {
                se.printStackTrace();
            }
        }
        // The fragment is appended after Activities by buildWrkflwXPDL, so Transitions follows
        // Activities in the package.
        return workFlowTransitionString.toString();
    }

    // building Activities
    private String buildActivities( String wfDesignId, String workflowName, Connection conn ) throws ITMException {
        // Writes a generated start activity and then one Activity per route row. Each route
        // Activity gets a Tool reference, actual parameters taken from ACTIVITY_INPUT, its
        // performer, and, when more than one route leaves it, an XOR split listing the outgoing
        // rule codes.
        StringBuilder workFlowActivityString = new StringBuilder();
        PreparedStatement pstmt = null;
        PreparedStatement pstmt2 = null;
        PreparedStatement pstmt3 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null;
        try {
            BaseLogger.log( "3", userInfo, null, "ACTIVITIES" );
            workFlowActivityString.append( "\n<Activities>" );
            // Reads the design's roles again on the same connection. This query runs once per
            // call, not once per route.
            String participantsList = getParticipants( wfDesignId, conn );
            // Takes the text before the first ";", for example "ADMIN" from "ADMIN;APPR;". With no
            // roles, indexOf returns -1 and substring throws, which the outer catch turns into an
            // ITMException.
            String initialPerformer = participantsList.substring( 0, participantsList.indexOf( ";" ) );
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "initial : [" ).append(
                    initialPerformer ).append( "]" ).toString() );
            // The start activity uses the workflow name as Id and Name, matching the From value of
            // redirected SUBMIT routes. It is written without TransitionRestrictions, however many
            // routes leave SUBMIT.
            workFlowActivityString.append( new StringBuilder().append( "\n<Activity Id=\"" ).append(
                    workflowName ).append( "\" Name=\"" )
                    .append( workflowName ).append( "\">" ).toString() );
            // The start activity performs no work and starts and finishes automatically, with the
            // first role as its performer.
            workFlowActivityString.append( "\n<Implementation><No/></Implementation>" );
            workFlowActivityString.append( new StringBuilder().append( "\n<Performer>" ).append(
                    initialPerformer ).append( "</Performer>" ).toString() );
            workFlowActivityString.append( "\n<StartMode><Automatic/></StartMode>" );
            workFlowActivityString.append( "\n<FinishMode><Automatic/></FinishMode>" );
            workFlowActivityString.append( "\n<ExtendedAttributes>" );
            workFlowActivityString.append( new StringBuilder().append(
                    "\n<ExtendedAttribute Name=\"ParticipantID\" Value=\"" ).append( initialPerformer )
                    .append( "\" />" ).toString() );
            workFlowActivityString.append( "\n<ExtendedAttribute Name=\"XOffset\" Value=\"0\"/>" );
            workFlowActivityString.append( "\n<ExtendedAttribute Name=\"YOffset\" Value=\"0\"/>" );
            workFlowActivityString.append( "\n</ExtendedAttributes>" );
            workFlowActivityString.append( "\n</Activity>" );

            // The LEFT OUTER JOIN keeps routes whose activity code has no WF_ACTIVITY row. For
            // those, ACTIVITY_NAME is null and reaches the code through checkNull.
            String activitySql = "SELECT ROUTE.ACTIVITY_CODE, ACT.DESCR AS ACTIVITY_NAME, ROUTE.ACTIVITY_INPUT, "
                    + " ROUTE.ROUTE_NAME, ROUTE.ROUTE_BLOCK, ROUTE.RULE_INPUT, ROUTE.ROLE_CODE__PERFORM "
                    + " FROM WF_DESIGN_ROUTE ROUTE LEFT OUTER JOIN WF_ACTIVITY ACT "
                    + " ON ROUTE.ACTIVITY_CODE = ACT.ACTIVITY_CODE"
                    + " WHERE ROUTE.WF_DESIGN_ID = ? "
                    + " ORDER BY ROUTE.LINE_NO";
            pstmt = conn.prepareStatement( activitySql );
            pstmt.setString( 1, wfDesignId );
            rs = pstmt.executeQuery();
            // One Activity is written per route row, so an activity code used in two routes yields
            // two Activity elements with the same Id.
            while ( rs.next() ) {
                String activityId = E12GenericUtility.checkNull( rs.getString( "ACTIVITY_CODE" ) );
                String activityName = E12GenericUtility.checkNull( rs.getString( "ACTIVITY_NAME" ) );
                String actualParameters = E12GenericUtility.checkNull( rs.getString(
                        "ACTIVITY_INPUT" ) );
                String performer = E12GenericUtility.checkNull( rs.getString( "ROLE_CODE__PERFORM" ) );
                BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "activityId : [" ).append(
                        activityId ).append( "]" ).toString() );
                BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "activityName : [" ).append(
                        activityName ).append( "]" ).toString() );
                BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "actualParameters : [" ).append( actualParameters ).append( "]" ).toString() );
                BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "performer : [" ).append(
                        performer ).append( "]" ).toString() );
                // The activity code is used for both Id and Name, while the joined description is
                // only logged.
                workFlowActivityString.append( new StringBuilder().append( "\n<Activity Id=\"" ).append(
                        activityId ).append( "\" Name=\"" )
                        .append( activityId ).append( "\">" ).toString() );
                workFlowActivityString.append( "\n<Implementation>" );
                // The Tool Id matches the Application Id written for the same code in
                // buildApplications.
                workFlowActivityString.append( new StringBuilder().append( "\n<Tool Id=\"" ).append( activityId ).append( "\" Type=\"APPLICATION\">" ).toString() );
                workFlowActivityString.append( "\n<ActualParameters>" );

                // Parsing and reading ACTIVITY_INPUT is isolated in its own try. A malformed JSON
                // string is logged and skipped, so the Activity still closes with whatever
                // parameters were appended before the failure.
                try {
                    // An empty ACTIVITY_INPUT gives an empty ActualParameters element, and no JSON
                    // parsing is attempted.
                    if ( actualParameters != null && actualParameters.length() > 0 ) {
                        BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "actualParameters : [" ).append( actualParameters ).append( "]" ).toString() );
                        JSONObject actualParamJson = new JSONObject( actualParameters );
                        // The first two tests ignore case, but the third is a case-sensitive
                        // search. For example, "aprv-email" takes the mail branch through
                        // equalsIgnoreCase, "NOTIFY-EMAIL" through indexOf, and "notify-email"
                        // goes to the generic branch.
                        if ( "APRV-EMAIL".equalsIgnoreCase( activityId ) || "REJ-EMAIL".equalsIgnoreCase( activityId ) || activityId.indexOf( "EMAIL" ) != -1 ) {
                            String objName = "";
                            if ( actualParamJson.has( "obj_name" ) ) {
                                objName = actualParamJson.getString( "obj_name" );
                            }
                            String mailFormatCode = "";
                            if ( actualParamJson.has( "mail_format_code" ) ) {
                                mailFormatCode = actualParamJson.getString( "mail_format_code" );
                            }
                            // The first actual parameter of a mail activity is the mail XML built
                            // from obj_name and mail_format_code, each defaulting to "" when its
                            // key is absent. The whole XML is escaped so it sits as text inside
                            // ActualParameter.
                            String actParameter = genericUtility.encodeXMLString( getMailXML( objName, mailFormatCode ) );
                            workFlowActivityString.append( new StringBuilder()
                                    .append( "\n<ActualParameter>" ).append( actParameter )
                                    .append( "</ActualParameter>" ).toString() );

                            // The other keys follow in the order keys() yields them. Nothing here
                            // sorts them, so parameter order relies on that iterator and not on
                            // the stored JSON text.
                            Iterator< String > keys = actualParamJson.keys();
                            while ( keys.hasNext() ) {
                                String key = keys.next();
                                // The two mail keys are excluded, in any case, because their
                                // values are already inside the mail XML parameter.
                                if ( !"obj_name".equalsIgnoreCase( key ) && !"mail_format_code".equalsIgnoreCase( key ) ) {
                                    // Only String values become parameters. Numbers, booleans,
                                    // nulls and nested objects or arrays are skipped without a log
                                    // entry.
                                    if ( actualParamJson.get( key ) instanceof String ) {
                                        actParameter = actualParamJson.getString( key );
                                        actParameter = genericUtility.encodeXMLString( actParameter );
                                        workFlowActivityString.append( new StringBuilder()
                                                .append( "\n<ActualParameter>" ).append( actParameter )
                                                .append( "</ActualParameter>" ).toString() );
                                    }
                                }
                            }
                        } else {
                            // Non-mail activities turn every String-valued key into one escaped
                            // ActualParameter, in iterator order.
                            Iterator< String > keys = actualParamJson.keys();
                            while ( keys.hasNext() ) {
                                String key = keys.next();
                                if ( actualParamJson.get( key ) instanceof String ) {
                                    String actParameter = actualParamJson.getString( key );
                                    actParameter = genericUtility.encodeXMLString( actParameter );
                                    workFlowActivityString.append( new StringBuilder().append(
                                            "\n<ActualParameter>" ).append( actParameter ).append(
                                                    "</ActualParameter>" ).toString() );
                                }
                            }
                        }
                    }
                } catch ( Exception ae ) {
                    // The error is logged but not rethrown, so one bad parameter string does not
                    // stop the rest of the package from being built.
                    ae.printStackTrace();
                    BaseLogger.log( "3", userInfo, null, new StringBuilder().append(
                            "APPLICATIONS JSONArray Exception : [" ).append( ae.getMessage() )
                            .append( "]" ).toString() );
                }
                // These closing tags run after the inner try, whether or not parameter parsing
                // succeeded, so the Activity markup stays balanced.
                workFlowActivityString.append( "\n</ActualParameters>" );
                workFlowActivityString.append( "\n</Tool>" );
                workFlowActivityString.append( "\n</Implementation>" );
                // ROLE_CODE__PERFORM is written without checking that it matches a Participant Id
                // from buildParticipants.
                workFlowActivityString.append( new StringBuilder().append(
                        "\n<Performer>" ).append( performer ).append( "</Performer>" ).toString() );
                workFlowActivityString
                        .append( "\n<StartMode><Automatic/></StartMode>" );
                workFlowActivityString
                        .append( "\n<FinishMode><Automatic/></FinishMode>" );

                // Counts the routes that leave this activity. A split is needed only when there is
                // more than one, since a single outgoing route needs no restriction.
                String transitionRestrictionsCntSql = "SELECT COUNT(ACTIVITY_CODE__PREV) FROM WF_DESIGN_ROUTE "
                        + " WHERE WF_DESIGN_ID = ? "
                        + " AND ACTIVITY_CODE__PREV = ? ";
                pstmt2 = conn.prepareStatement( transitionRestrictionsCntSql );
                pstmt2.setString( 1, wfDesignId );
                pstmt2.setString( 2, activityId );
                rs2 = pstmt2.executeQuery();
                // For example, two rows with ACTIVITY_CODE__PREV = APPR give a count of 2, so APPR
                // gets an XOR split with two TransitionRefs. A count of 1 or 0 writes nothing.
                if ( rs2.next() && rs2.getInt( 1 ) > 1 ) {
                    workFlowActivityString.append( "\n<TransitionRestrictions>" );
                    workFlowActivityString.append( "\n<TransitionRestriction>" );
                    workFlowActivityString
                            .append( "\n<Split Type=\"XOR\">" );
                    workFlowActivityString.append( "\n<TransitionRefs>" );
                    // Uses the same LINE_NO order as buildTransitions, so the refs list the
                    // outgoing transitions in the order they appear in Transitions.
                    String transitionRestrictionsSql = "SELECT RULE_CODE FROM WF_DESIGN_ROUTE "
                            + " WHERE WF_DESIGN_ID = ? "
                            + " AND ACTIVITY_CODE__PREV = ?"
                            + " ORDER BY LINE_NO";

                    pstmt3 = conn.prepareStatement( transitionRestrictionsSql );
                    pstmt3.setString( 1, wfDesignId );
                    pstmt3.setString( 2, activityId );
                    rs3 = pstmt3.executeQuery();
                    while ( rs3.next() ) {
                        // Each ref id is a rule code and must equal a Transition Id from
                        // buildTransitions. Duplicate rule codes among the outgoing routes give
                        // duplicate refs.
                        String ruleCode = E12GenericUtility.checkNull( rs3.getString( "RULE_CODE" ) );
                        BaseLogger.log( "3", userInfo, null, new StringBuilder().append(
                                "ruleCode : [" ).append( ruleCode ).append( "]" ).toString() );
                        workFlowActivityString.append( new StringBuilder().append(
                                "\n<TransitionRef Id=\"" ).append( ruleCode ).append( "\" />" )
                                .toString() );
                    }
                    // closing connections
                    rs3.close();
                    rs3 = null;
                    pstmt3.close();
                    pstmt3 = null;

                    workFlowActivityString.append( "\n</TransitionRefs>" );
                    workFlowActivityString.append( "\n</Split>" );
                    workFlowActivityString
                            .append( "\n</TransitionRestriction>" );
                    workFlowActivityString.append( "\n</TransitionRestrictions>" );
                }
                // closing connections
                rs2.close();
                // The count statement is closed on every route row, whether or not a split was
                // written, before the next row prepares a new one.
                rs2 = null;
                pstmt2.close();
                pstmt2 = null;

                workFlowActivityString.append( "\n<ExtendedAttributes>" );
                // ParticipantID repeats the performer. The X and Y offsets are always 0, so every
                // activity is placed at the same point.
                workFlowActivityString.append( new StringBuilder().append(
                        "\n<ExtendedAttribute Name=\"ParticipantID\" Value=\"" ).append( performer )
                        .append( "\"/>" ).toString() );
                workFlowActivityString.append(
                        "\n<ExtendedAttribute Name=\"XOffset\" Value=\"0\"/>" );
                workFlowActivityString.append(
                        "\n<ExtendedAttribute Name=\"YOffset\" Value=\"0\"/>" );
                workFlowActivityString.append( "\n</ExtendedAttributes>" );
                workFlowActivityString.append( "\n</Activity>" );
            }
            // closing connections
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            // Ends the section after the start activity and all route activities. There is always
            // at least the start activity when roles exist.
            workFlowActivityString.append( "\n</Activities>" );
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "workFlowActivityString : [" ).append( workFlowActivityString ).append( "]" ).toString() );
        } catch ( Exception e ) {
            e.printStackTrace();
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "Exception :: buildActivities : [" ).append( e.getMessage() ).append( "]" ).toString() );
            throw new ITMException( e );
        } finally {
            // closing connection
            try {
                if ( rs != null ) {
                    rs.close();
                    rs = null;
                }
                if ( pstmt != null ) {
                    pstmt.close();
                    pstmt = null;
                }
                if ( rs2 != null ) {
                    rs2.close();
                    rs2 = null;
                }
                if ( pstmt2 != null ) {
                    pstmt2.close();
                    pstmt2 = null;
                }
                if ( rs3 != null ) {
                    rs3.close();
                    rs3 = null;
                }
                if ( pstmt3 != null ) {
                    pstmt3.close();
                    pstmt3 = null;
                }
            } catch ( SQLException se ) {
                se.printStackTrace();
            }
        }
        // The result starts with a newline and is appended after Applications by buildWrkflwXPDL.
        return workFlowActivityString.toString();
    }

    // building Extended attributes
    private String buildExtendedAttributes( String wfDesignId, String workflowName, Connection conn )
            throws ITMException {
        // Builds the process-level extended attributes: one StartOfWorkflow entry, one
        // EndOfWorkflow entry per route whose target never starts another route, and the full role
        // list as ParticipantVisualOrder.
        StringBuilder extendedAttributeString = new StringBuilder();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            BaseLogger.log( "3", userInfo, null, "EXTENDED ATTRIBUTES" );
            // Reads the role list a second time. An empty list fails here in the same way as in
            // buildActivities.
            String participantsList = getParticipants( wfDesignId, conn );
            String initialPerformer = participantsList.substring( 0, participantsList.indexOf( ";" ) );
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "initial : [" ).append(
                    initialPerformer ).append( "]" ).toString() );
            extendedAttributeString.append( "\n<ExtendedAttributes>" );
            // The value has the form performer;activity;x;y;routing. For example, first role ADMIN
            // and workflow LEAVE_APPR give "ADMIN;LEAVE_APPR;0;0;NOROUTING".
            extendedAttributeString.append( new StringBuilder().append(
                    "\n<ExtendedAttribute Name=\"StartOfWorkflow\" Value=\"" ).append( initialPerformer )
                    .append( ";" ).append( workflowName )
                    .append( ";0;0;NOROUTING\"/>" ).toString() );

            // The two lists are kept in step, one entry per route row in LINE_NO order, so index i
            // in each list describes the same route.
            ArrayList< String > tranFromList = new ArrayList< String >();
            ArrayList< String > tranToList = new ArrayList< String >();
            String extendedAttrSql = "SELECT RULE_CODE, ACTIVITY_CODE__PREV, ACTIVITY_CODE "
                    + " FROM WF_DESIGN_ROUTE "
                    + " WHERE WF_DESIGN_ID = ? "
                    + " ORDER BY LINE_NO";
            pstmt = conn.prepareStatement( extendedAttrSql );
            pstmt.setString( 1, wfDesignId );
            rs = pstmt.executeQuery();
            // The raw ACTIVITY_CODE__PREV values are stored, so SUBMIT stays SUBMIT here and is
            // not replaced by the workflow name.
            while ( rs.next() ) {
                String transitionFrom = E12GenericUtility.checkNull( rs.getString( "ACTIVITY_CODE__PREV" ) );
                tranFromList.add( transitionFrom );
                String transitionTo = E12GenericUtility.checkNull( rs.getString( "ACTIVITY_CODE" ) );
                tranToList.add( transitionTo );
            }
            // Example: routes SUBMIT to APPR, APPR to APRV-EMAIL and APPR to REJ-EMAIL. APRV-EMAIL
            // and REJ-EMAIL are never sources, so each gets an EndOfWorkflow entry, while APPR
            // does not.
            for ( int i = 0; i < tranToList.size(); i++ ) {
                String tranTo = tranToList.get( i );
                // The check runs once per route row, not per distinct target, so a final activity
                // reached by two routes produces two identical EndOfWorkflow entries. contains
                // compares case-sensitively.
                if ( !tranFromList.contains( tranTo ) ) {
                    // The end entries reuse the initial performer and the same fixed offsets and
                    // routing as the start entry.
                    extendedAttributeString.append( new StringBuilder().append(
                            "\n<ExtendedAttribute Name=\"EndOfWorkflow\" Value=\"" ).append( initialPerformer )
                            .append( ";" ).append( tranTo )
                            .append( ";0;0;NOROUTING\"/>" ).toString() );
                }
            }

            // closing connections
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            // Written with the trailing ";" that getParticipants adds, for example "ADMIN;APPR;".
            extendedAttributeString.append( new StringBuilder().append(
                    "\n<ExtendedAttribute Name=\"ParticipantVisualOrder\" Value=\"" ).append( participantsList )
                    .append( "\"/>" ).toString() );
            extendedAttributeString.append( "\n</ExtendedAttributes>" );
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "extendedAttributeString : [" )
                    .append( extendedAttributeString ).append( "]" ).toString() );
        } catch ( Exception e ) {
            e.printStackTrace();
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( "Exception :: buildExtendedAttributes : [" ).append( e.getMessage() ).append( "]" ).toString() );
            throw new ITMException( e );
        } finally {
            // closing connection
            try {
                if ( rs != null ) {
                    rs.close();
                    rs = null;
                }
                if ( pstmt != null ) {
                    pstmt.close();
                    pstmt = null;
                }
            } catch ( SQLException se ) {
                se.printStackTrace();
            }
        }
        // Appended last inside WorkflowProcess, after Transitions.
        return extendedAttributeString.toString();
    }

    /**
     * Writes the finished document by overwriting and returns the path built from the directory
     * and file name. The byte size that writeFile returns is not used.
     */
    private String createWrkflwXPDL( String filePath, String workflowNameFileName, String workflowXPDLData )
            throws Exception {
        try {
            BaseLogger.log( "3", userInfo, null, "In createWrkflwXPDL()" );
            BaseLogger.log( "3", null, null, new StringBuilder().append( " value of filePath [ " ).append( filePath ).append( "]" ).toString() );
            BaseLogger.log( "3", null, null, new StringBuilder().append( " value of workflowNameFileName [ " ).append( workflowNameFileName ).append( "]" ).toString() );
            BaseLogger.log( "3", null, null, new StringBuilder().append( " value of workflowXPDLData [ " ).append( workflowXPDLData ).append( "]" ).toString() );
            System.out.println( "Calling the local writeFile methood....." );
            // The three-argument overload always writes with append set to false, so an earlier
            // file of the same name would be truncated rather than added to.
            writeFile( filePath, workflowNameFileName, workflowXPDLData );
            // The returned path is put together the same way as the existence check in
            // buildWrkflwXPDL, so the two agree.
            return new StringBuilder().append( filePath ).append( File.separator ).append(
                    workflowNameFileName ).toString();
        } catch ( Exception e ) {
            BaseLogger.log( "3", userInfo, null, new StringBuilder().append( " createWrkflwXPDL Exception : [" ).append( e.getMessage() ).append( "]" ).toString() );
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns whatever user the last buildWrkflwXPDL or setUserInfo call stored, or null if
     * neither has run.
     */
    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    public void setUserInfo( UserInfoBean userInfo ) {
        this.userInfo = userInfo;
    }

    /**
     * Builds the mail-request XML used as the first parameter of mail activities. objName and
     * mailFormat are inserted without escaping, and LINE_NO is fixed at 1. The $-prefixed tokens
     * are written literally, and nothing in this class replaces them.
     */
    private String getMailXML( String objName, String mailFormat ) {
        // The result is escaped as a whole by the caller, so the markup here ends up as text
        // inside the XPDL ActualParameter.
        return new StringBuilder().append( "<ROOT><EMAIL_TYPE></EMAIL_TYPE><OBJ_NAME>" ).append(
                objName ).append( "</OBJ_NAME>" )
                .append( "<REF_ID>$REF_ID</REF_ID>" )
                .append( "<REF_SER>$REF_SER</REF_SER>" )
                .append( "<LINE_NO>1</LINE_NO>" )
                .append( "<TRANS_INFO></TRANS_INFO>" )
                .append( "<DOM_STR>$XML_DATA_ALL</DOM_STR>" )
                .append( "<FORMAT_CODE>" ).append( mailFormat )
                .append( "</FORMAT_CODE>" )
                .append( "<XML_DATA>$XML_DATA_ALL</XML_DATA>" )
                .append( "<ENTITY_CODE>$PRFMR_CODE</ENTITY_CODE>" )
                .append( "<LINK_ADDR></LINK_ADDR>" )
                .append( "</ROOT>" ).toString();
    }

    /**
     * Writes the data with append set to false, replacing any existing content, and returns the
     * file size as a decimal string.
     */
    public String writeFile( String filePath, String fileName, String data ) throws ITMException {
        System.out.println( "In the writeFile() method of three parameters" );
        // Delegates so both overloads share the same directory creation, file creation and size
        // reporting.
        String fileSize = writeFile( filePath, fileName, data, false );
        System.out.println( "In the writeFile() method returning fileSize =[" + fileSize + "]" );
        return fileSize;
    }

    /**
     * Creates the directory and file when needed, writes the data followed by a line separator,
     * and returns the resulting length in bytes as a string. With append true, the data is added
     * after the existing content, and the size then covers the whole file.
     */
    public String writeFile( String filePath, String fileName, String data, boolean append ) throws ITMException {
        String fileSize = "";
        System.out.println( "In the writeFile() method of four parameters" );
        try {
            // mkdirs creates any missing parent directories as well, so a fresh server tree gets
            // the full metadata/wrkflw path.
            File fileDir = new File( filePath );
            if ( !fileDir.exists() ) {
                fileDir.mkdirs();
                BaseLogger.log( "3", null, null, "New Directory Created" );
            }
            // Reuses the filePath parameter to hold the full path of the target file from here on.
            filePath = fileDir + File.separator + fileName;
            File file = new File( filePath );
            BaseLogger.log( "3", null, null, new StringBuilder().append( "file : [" ).append( file ).append( "]" ).toString() );
            // FileWriter would also create the file. The explicit call only adds a log entry when
            // the file is new.
            if ( !file.exists() ) {
                file.createNewFile();
                BaseLogger.log( "3", null, null, "new File Created" );
            }
            // The append flag decides whether FileWriter truncates the file or writes at its end.
            PrintWriter out = new PrintWriter( new BufferedWriter( new FileWriter( filePath, append ) ) );
            // println adds the platform line separator after the data, so the file length is the
            // data length plus that separator.
            out.println( data );
            // Closing flushes the buffered writer. The size must be read after this, otherwise it
            // could miss data still held in the buffer.
            out.close();
            // For example, 1200 bytes of data plus a one-byte separator written to a new file give
            // "1201".
            long fileSizeL = file.length();
            fileSize = String.valueOf( fileSizeL );
            BaseLogger.log( "3", null, null, new StringBuilder().append( "file size::[" ).append(
                    fileSize ).append( "]" ).toString() );
        } catch ( Exception e ) {
            e.printStackTrace();
            BaseLogger.log( "0", null, null, new StringBuilder().append( "Exception in writeFile : [" ).append( e.getMessage() ).append( "]" ).toString() );
            throw new ITMException( e );
        }
        // The empty initial value is never returned on failure, since every exception is rethrown
        // as ITMException.
        return fileSize;
    }
}
