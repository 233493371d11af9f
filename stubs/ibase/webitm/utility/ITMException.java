// Stand-in for the platform that this module is deployed on: its checked application exception.
package ibase.webitm.utility;

public class ITMException extends Exception {
    public ITMException( Exception e ) {
        super( e );
    }
}
