// Stand-in for the platform that this module is deployed on: verifies an HMAC-SHA256 JWT with the
// application's shared key (and its expiry, where it has one) and returns its claims.
package ibase.utility;

import java.util.HashMap;
import java.util.Map;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;

public class CryptographyUtil {
    public static HashMap< String, String > parseBase64EncodedJWTToken( String jwtToken, String sharedKey ) {
        HashMap< String, String > claims = new HashMap< String, String >();
        for ( Map.Entry< String, Claim > claim : JWT.require( Algorithm.HMAC256( sharedKey ) ).build()
                .verify( jwtToken ).getClaims().entrySet() ) {
            String value = claim.getValue().asString();
            claims.put( claim.getKey(), value != null ? value : claim.getValue().toString() );
        }
        return claims;
    }
}
