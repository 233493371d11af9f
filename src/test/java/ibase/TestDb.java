package ibase;

import ibase.webitm.ejb.ValidatorEJB;

import java.sql.Connection;
import java.sql.Statement;

/** Runs the tests' own row set-up and clean-up in the database of the setting db.name. */
public class TestDb {
    /**
     * Runs the statements in the given order on one connection, and the first one that fails
     * throws, so the later ones never run.
     */
    public static void sql( String... statements ) throws Exception {
        // try-with-resources closes the statement and the connection even when a statement throws.
        try ( Connection conn = new ValidatorEJB().getConnection(); Statement stmt = conn.createStatement() ) {
            for ( String s : statements ) {
                stmt.executeUpdate( s );
            }
        }
    }
}
