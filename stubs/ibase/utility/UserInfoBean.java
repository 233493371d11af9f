// Stand-in for the platform that this module is deployed on: the signed-in user's data.
package ibase.utility;

public class UserInfoBean {
    private String transDB = null;

    public String getTransDB() {
        return transDB;
    }

    public void setTransDB( String transDB ) {
        this.transDB = transDB;
    }
}
