// Stand-in for the platform that this module is deployed on: the server's home folder, from jboss.home.dir.
package ibase.utility;

public class CommonConstants {
    public static final String JBOSSHOME = System.getProperty( "jboss.home.dir" );
}
