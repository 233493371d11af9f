/*
 * Exposes a JAX-RS POST endpoint that deploys a project's workflow components. It first checks the
 * application id, then checks a JWT against that application's shared key, builds user info from
 * the token claims, and runs the deployment for the given project and design. Outcomes, including
 * caught exceptions, are reported as a JSON object with status and results. A finally block
 * appends timings and the outcome to a per-day log file under the project's deploy folder, but
 * only when the resolved path stays inside that folder.
 */
package ibase.sd.project.services.wrkflw;

import ibase.bean.ExtAuthApplicationBean;
import ibase.sd.project.deploy.wrkflw.ObjDeploymentWorkflow;
import ibase.sd.project.deploy.wrkflw.WrkflwXPDLObject;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.CryptographyUtil;
import ibase.utility.UserInfoBean;
import ibase.webService.RestAPIService;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

@Path("/WorkFlowService")
public class WorkFlowService extends RestAPIService {

	/**
	 * API to Deploy workflow components for the specified project.
	 * @param designId is the Project design id. 
	 * @param projectId is the Project id.
	 * @param jwtToken is the client/user JWT Token. 
	 * @param appId is the Req Application id.
	 * @param request HttpServletRequest
	 * @throws ITMException
	 * @throws JSONException
	 * @return Response
	 */

	@POST
	@Path("/deployComponents")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deployComponent(@FormParam("DESIGN_ID") String designId,@FormParam("PROJECT_ID") String projectId,@FormParam("JWT") String jwtToken,
			@FormParam("APP_ID") String appId, @Context HttpServletRequest request) throws ITMException, JSONException {

		// Defaults used when a validation fails: status stays "error" and result carries the
		// validator's returned message.
		String result = "";
		String status = "error";
		JSONObject resultJson = new JSONObject();
		StringBuffer logBuff = new StringBuffer();
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		try {
			logBuff.append("/deployComponents").append(" ").append(formatter.format(new Date())).append(" ");
			// Validators signal success with the literal "valid", compared case-insensitively; any
			// other string is returned to the caller as the result.
			result = validateAppId(request, appId,"deployComponents");
			if("valid".equalsIgnoreCase(result)){
				ExtAuthApplicationBean applicationBean = getCommonDBAccess().getExtAuthApplicationInfo(appId);
				result = validateJWT(jwtToken,appId,applicationBean.getSharedKey());
				if("valid".equalsIgnoreCase(result)){
					// The token is parsed for claims only after validateJWT has accepted it with
					// the same shared key.
					HashMap<String, String> jwtData = CryptographyUtil.parseBase64EncodedJWTToken(jwtToken,applicationBean.getSharedKey());
					UserInfoBean userInfo = createUserInfo(jwtData);
					ObjDeploymentWorkflow deploymentWorkflow = new ObjDeploymentWorkflow();
					result = deploymentWorkflow.deploy(projectId,designId,userInfo);
					// Success is set once deploy returns, whatever string it returns, and that
					// string becomes the results value.
					status = "success";
				}
			}
			resultJson.put("status", status);
			resultJson.put("results", result);
		}catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("0", null, null, new StringBuilder("Exception in ExtAuthAppService :: fileWrite : [").append(e.getMessage()).append("]").toString());
			// Caught exceptions give status "exception" with the exception message embedded in
			// results.
			status = "exception";		
			result = new StringBuilder("Getting exception (").append(e.getMessage()).append(") while deploy workflow components.").toString();
			resultJson.put("status", status);
			resultJson.put("results", result);
		}finally {
			// The log entry holds the endpoint name, start time, end time, status and result.
			logBuff.append(formatter.format(new Date())).append(" ").append(status).append(" ").append(result);
			BaseLogger.log("3", null, null, new StringBuilder("logBuff : [").append(logBuff.toString()).append("]").toString());
			// The file name changes per calendar day, for example log_ followed by yyyyMMdd and
			// .txt.
			String fileName = new StringBuilder("log_").append(new SimpleDateFormat("yyyyMMdd").format(new Date())).append(".txt").toString();
			String deployBase = new StringBuilder(String.valueOf(CommonConstants.JBOSSHOME)).append(File.separator).append("dump").append(File.separator).append("deploy").toString();
			// projectId comes straight from the form, so a value containing ".." could point
			// outside deployBase; the check below guards that.
			String fileLoc = new StringBuilder(deployBase).append(File.separator).append(projectId).append(File.separator).append("log").toString();
			if (isInsideFolder(deployBase, fileLoc)) {
				new WrkflwXPDLObject().writeFile(fileLoc, fileName, logBuff.toString(), true);
			} else {
				BaseLogger.log("0", null, null, new StringBuilder("Invalid project id for log location : [").append(projectId).append("]").toString());
			}
		}
		// Returns HTTP 200 even for error and exception statuses, so callers must read the status
		// field.
		return Response.status(Response.Status.OK).entity(resultJson.toString()).build();
	}

	private static boolean isInsideFolder(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Canonical paths resolve ".." segments; appending the separator stops a sibling such
			// as "deploy2" matching the prefix "deploy", and rejects the base folder itself.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			// An unresolvable path counts as outside, so no log is written.
			return false;
		}
	}
}
