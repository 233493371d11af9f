// Stand-in for the platform that this module is deployed on: the base of its REST resources, which
// checks the calling application and its JWT. Sign-in itself is not rebuilt.
package ibase.webService;

import ibase.utility.CryptographyUtil;
import ibase.utility.UserInfoBean;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class RestAPIService {
    private final CommonDBAccess commonDBAccess = new CommonDBAccess();

    public CommonDBAccess getCommonDBAccess() {
        return commonDBAccess;
    }

    public String validateAppId( HttpServletRequest request, String appId, String apiName ) throws Exception {
        if ( commonDBAccess.getExtAuthApplicationInfo( appId ) == null ) {
            return new StringBuilder( "Application id [" ).append( appId ).append( "] is not registered for " )
                    .append( apiName ).toString();
        }
        return "valid";
    }

    public String validateJWT( String jwtToken, String appId, String sharedKey ) {
        try {
            CryptographyUtil.parseBase64EncodedJWTToken( jwtToken, sharedKey );
            return "valid";
        } catch ( Exception e ) {
            return new StringBuilder( "Invalid JWT for application [" ).append( appId ).append( "] : " )
                    .append( e.getMessage() ).toString();
        }
    }

    /**
     * The claim transDB names the database that the user works in.
     */
    public UserInfoBean createUserInfo( HashMap< String, String > jwtData ) {
        UserInfoBean userInfo = new UserInfoBean();
        userInfo.setTransDB( jwtData.get( "transDB" ) );
        return userInfo;
    }
}
