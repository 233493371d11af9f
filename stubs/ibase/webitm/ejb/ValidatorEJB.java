// Stand-in for the platform that this module is deployed on: the base of form validators. Its
// connection goes to the database named by the setting db.name (wrkflw).
package ibase.webitm.ejb;

import ibase.system.config.ConnDriver;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;

import org.w3c.dom.Document;

public class ValidatorEJB {
    public Connection getConnection() throws Exception {
        return new ConnDriver().getConnectDB( System.getProperty( "db.name", "wrkflw" ) );
    }

    public String wfValData( Document dom, Document dom1, Document dom2, String objContext, String editFlag,
            String xtraParams ) throws ITMException {
        return "";
    }
}
