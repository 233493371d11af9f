package ibase.sd.project.deploy.wrkflw;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

public class ObjDeploymentWorkflow {

    /**
     * Deploys the workflow of the design: builds its XPDL file and returns the file's path.
     */
    public String deploy( String projectId, String designId, UserInfoBean userInfo ) throws ITMException {
        // Each call builds a new WrkflwXPDLObject, so no state carries over from one deployment to
        // the next.
        return new WrkflwXPDLObject().buildWrkflwXPDL( designId, userInfo );
    }
}
