// Stand-in for the platform that this module is deployed on: a registered client application.
package ibase.bean;

public class ExtAuthApplicationBean {
    private String sharedKey = null;

    public String getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey( String sharedKey ) {
        this.sharedKey = sharedKey;
    }
}
