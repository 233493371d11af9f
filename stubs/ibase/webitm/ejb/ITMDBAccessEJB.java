// Stand-in for the platform that this module is deployed on: builds the form's error XML, naming
// the error code and the field (the platform's message texts are not rebuilt).
package ibase.webitm.ejb;

import java.sql.Connection;

public class ITMDBAccessEJB {
    public String getErrorString( String field, String errorCode, String userId ) {
        return new StringBuilder( "<?xml version=\"1.0\"?>\r\n<Root><Errors><error id=\"" ).append( errorCode )
                .append( "\" type=\"E\" column_name=\"" ).append( field ).append( "\">" ).append( errorCode )
                .append( "</error></Errors></Root>" ).toString();
    }

    public String getErrorString( String field, String errorCode, String userId, String errorType, Connection conn ) {
        return getErrorString( field, errorCode, userId );
    }
}
