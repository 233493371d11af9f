// Stand-in for the platform that this module is deployed on: its logger, writing to standard output.
package ibase.utility;

public class BaseLogger {
    public static void log( String level, UserInfoBean userInfo, Object source, String message ) {
        System.out.println( new StringBuilder( "[" ).append( level ).append( "] " ).append( message ).toString() );
    }
}
