// Stand-in for the platform that this module is deployed on: opens a PostgreSQL connection to a
// database by name. Settings: db.host (localhost), db.port (5432), db.user and db.password (wrkflw).
package ibase.system.config;

import java.sql.Connection;
import java.sql.DriverManager;

public class ConnDriver {
    public Connection getConnectDB( String transDB ) throws Exception {
        Class.forName( "org.postgresql.Driver" );
        String url = new StringBuilder( "jdbc:postgresql://" ).append( System.getProperty( "db.host", "localhost" ) )
                .append( ":" ).append( System.getProperty( "db.port", "5432" ) ).append( "/" ).append( transDB ).toString();
        return DriverManager.getConnection( url, System.getProperty( "db.user", "wrkflw" ),
                System.getProperty( "db.password", "wrkflw" ) );
    }
}
