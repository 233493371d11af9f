// Stand-in for the form engine that hosts RoleMaster: reads a form XML file, calls wfValData or
// itemChanged through the String overloads, and prints what comes back.
// Arguments: method (wfValData | itemChanged), file, form number, edit flag, column, extra parameters.
package ibase.webitm.ejb;

import ibase.sd.project.design.masters.wrkflw.RoleMaster;

import java.nio.file.Files;
import java.nio.file.Paths;

public class FormEngineExample {
    public static void main( String[] args ) throws Exception {
        String xml = new String( Files.readAllBytes( Paths.get( args[ 1 ] ) ), "UTF-8" );
        String column = args.length > 4 ? args[ 4 ] : "";
        String xtraParams = args.length > 5 ? args[ 5 ] : "";
        RoleMaster roleMaster = new RoleMaster();
        String result = "itemChanged".equals( args[ 0 ] )
                ? roleMaster.itemChanged( xml, xml, xml, args[ 2 ], column, args[ 3 ], xtraParams )
                : roleMaster.wfValData( xml, xml, xml, args[ 2 ], args[ 3 ], xtraParams );
        System.out.println( "RESULT: [" + result + "]" );
    }
}
