// Stand-in for the platform that this module is deployed on: its string and form XML helpers.
// Extra parameters are name=value pairs separated by ';', e.g. "loginCode=ADMIN;termId=T1".
// The application date pattern is the setting appl.date.format (dd/MM/yyyy).
package ibase.utility;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class E12GenericUtility {
    public static String checkNull( String input ) {
        return input == null ? "" : input;
    }

    public String encodeXMLString( String input ) {
        return checkNull( input ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
                .replace( "\"", "&quot;" ).replace( "'", "&apos;" );
    }

    public Document parseString( String xmlString ) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse( new ByteArrayInputStream( xmlString.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    public String getColumnValue( String columnName, Document dom ) {
        NodeList nodes = dom.getElementsByTagName( columnName );
        return nodes.getLength() == 0 ? null : nodes.item( 0 ).getTextContent();
    }

    public String getColumnValue( String columnName, Document dom, String formNo ) {
        NodeList details = dom.getElementsByTagName( "Detail" + formNo );
        if ( details.getLength() == 0 ) {
            return null;
        }
        NodeList nodes = ( ( Element ) details.item( 0 ) ).getElementsByTagName( columnName );
        return nodes.getLength() == 0 ? null : nodes.item( 0 ).getTextContent();
    }

    public String getValueFromXTRA_PARAMS( String xtraParams, String name ) {
        for ( String pair : checkNull( xtraParams ).split( ";" ) ) {
            int eq = pair.indexOf( '=' );
            if ( eq > 0 && pair.substring( 0, eq ).trim().equals( name ) ) {
                return pair.substring( eq + 1 ).trim();
            }
        }
        return "";
    }

    public String getApplDateFormat() {
        return System.getProperty( "appl.date.format", "dd/MM/yyyy" );
    }

    public String createErrorString( Exception e ) {
        return new StringBuilder( "<?xml version=\"1.0\"?>\r\n<Root><Errors><error type=\"E\"><message>" )
                .append( encodeXMLString( e.getMessage() ) ).append( "</message></error></Errors></Root>" ).toString();
    }
}
