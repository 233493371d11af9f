// Stand-in for the platform that this module is deployed on: reads a registered application
// (table EXT_AUTH_APPLICATION) from the common database.
package ibase.webService;

import ibase.bean.ExtAuthApplicationBean;
import ibase.webitm.ejb.ValidatorEJB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CommonDBAccess {
    /**
     * Returns null when appId is not registered.
     */
    public ExtAuthApplicationBean getExtAuthApplicationInfo( String appId ) throws Exception {
        try ( Connection conn = new ValidatorEJB().getConnection();
              PreparedStatement pstmt = conn.prepareStatement( "SELECT SHARED_KEY FROM EXT_AUTH_APPLICATION WHERE APP_ID = ?" ) ) {
            pstmt.setString( 1, appId );
            try ( ResultSet rs = pstmt.executeQuery() ) {
                if ( !rs.next() ) {
                    return null;
                }
                ExtAuthApplicationBean applicationBean = new ExtAuthApplicationBean();
                applicationBean.setSharedKey( rs.getString( "SHARED_KEY" ) );
                return applicationBean;
            }
        }
    }
}
