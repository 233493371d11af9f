/*
 * Validates and fills in fields of a two-form workflow role screen whose data arrives as XML. The
 * string entry points parse up to three XML documents and pass them to the Document overloads.
 * objContext picks the form: 1 is the Detail1 role header and 2 is the Detail2 row of user and
 * employee codes. wfValData walks the child elements of the first matching detail node, checks
 * required values and looks up codes in WF_ROLE, USERS and EMPLOYEE, returning an error string or
 * "". itemChanged returns an XML fragment of audit defaults or, for a role_code change, the stored
 * WF_ROLE row; each Document-level call opens its own connection and closes it in finally.
 */
package ibase.sd.project.design.masters.wrkflw;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.ValidatorEJB;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Inherits getConnection from ValidatorEJB; both Document-level methods use it to get a fresh
 * connection on every call.
 */
public class RoleMaster extends ValidatorEJB{	   
	/**
	 * With no documents there is nothing to check, so no error is reported.
	 */
	public String wfValData() throws ITMException { 
	    return ""; 
	}
		 
		/**
		 * A null or blank string leaves its document null. Form 1 reads only xmlString, and form 2
		 * reads xmlString and xmlString2, so those must be present. Any Exception raised while
		 * parsing or validating is turned into an error string by createErrorString instead of
		 * reaching the caller.
		 */
		public String wfValData(String xmlString, String xmlString1, String xmlString2, String objContext, String editFlag, String xtraParams) throws ITMException {
			 System.out.println("Entering into Rolemaster wfValData1");	 
			 Document dom = null;	                 
	         Document dom1 = null;	                 
	         Document dom2 = null; 	                
	         String errString = "";	 
	         E12GenericUtility genericUtility = new E12GenericUtility(); 
	         try 
	         {	 
	        	
        	  System.out.println("Rolemaster:wfValData value of xmlString ["+xmlString+"]");
          	  System.out.println("Rolemaster:wfValData value of xmlString ["+xmlString1+"]");
          	  System.out.println("Rolemaster:wfValData value of xmlString ["+xmlString2+"]");
              if (xmlString != null && xmlString.trim().length() != 0) { 	                 				 
            	  dom = genericUtility.parseString(xmlString);	                
              }	 
              if (xmlString1 != null && xmlString1.trim().length() != 0) { 	                 
            	  dom1 = genericUtility.parseString(xmlString1);	             	 
              } 	 
              if (xmlString2 != null && xmlString2.trim().length() != 0) { 	               
            	  dom2 = genericUtility.parseString(xmlString2);	                
                } 
               
                errString = wfValData(dom, dom1, dom2, objContext, editFlag,xtraParams); 
                System.out.println("ErrString: "+errString);
	        } catch (Exception e) {	                 
	        System.out.println("Exception: Rolemaster: wfValData(String xmlString): "+e.getMessage()+":");
	                errString = genericUtility.createErrorString(e);	 
	                e.printStackTrace();
	        } 	 
	        System.out.println("Returning from Rolemaster wfValData1"); 
	        return errString; 
		
		}
		
		/**
		 * Checks the fields of the form chosen by objContext and returns the error string of a
		 * failing check, or "" when every check passes. For example, objContext "1", role_code
		 * "R1" and updateFlag "A" with R1 already in WF_ROLE returns the ROLAE error string.
		 */
		@Override
		public String wfValData(Document dom, Document dom1, Document dom2, String objContext, String editFlag, String xtraParams)throws ITMException {
			System.out.println("Inside wfValdata");
			NodeList parentNodeList = null, pNodeList = null, childNodeList = null, cNodeList = null;
			Node parentNode = null, pNode = null, childNode = null, cNode = null;
			int ctr = 0;
			String childNodeName = null, cNodeName = "", errString = "", errCode = "";
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null, rs1 = null;
			String sql = "", sql1 = "", userId = "";
			String effFromStr = null, validUptoStr = null;
			int cnt = 0, cnt1 = 0, currentFormNo = 0, childNodeListLength = 0, parentNodeListLength = 0;
			StringBuffer errorString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root><Errors>");
			String errorType = "", objName = null;
			ArrayList<String> currentFormDetails = new ArrayList<String>(), parentFormDetails = new ArrayList<String>();
			String email_addr = null;
			String chg_date = "", chg_user = "", chg_term = "", user_code = "", empCode ="", roleCode="",editMode ="",subStr = "";
			String descr = "" , roleType="", roleEntitySql = "" ;
			boolean isLocalConn = false;
			ArrayList<String> pkList = new ArrayList<String>();
			LinkedHashSet<String> exclList = new LinkedHashSet<String>();
			E12GenericUtility genericUtility = new E12GenericUtility();
			String roleEntity = "";
			 
				try 
				{
					// Supplies every error string assigned to errString; each call passes the
					// field name, a message code and the login user.
					ITMDBAccessEJB itmDBAccess = new ITMDBAccessEJB();
					// Opened once for the whole call and closed in finally, whichever branch runs.
					conn = this.getConnection();
					
				 
					System.out.println("editFlag::::::["+editFlag+"]");
			        // The login code is passed to every getErrorString call below.
			        userId = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode"); 
					
					System.out.println("userId::::::["+userId+"]");
					
					// A null or empty objContext leaves currentFormNo at 0, which matches no case,
					// so "" is returned. A non-numeric value throws NumberFormatException, which
					// the outer catch wraps in ITMException.
					if (objContext != null && objContext.trim().length() > 0) 
					{    	 
						currentFormNo = Integer.parseInt(objContext);	
					}
			 	
							switch(currentFormNo) {
							case 1 : //roleMaster: Detail1
							System.out.println("Entering into Case1 RoleMaster");
							
							// Only the first Detail1 element is examined, and its children are
							// matched by name ignoring case. Document order therefore sets the
							// order of the checks, and whitespace text nodes match no branch.
							parentNodeList = dom.getElementsByTagName("Detail1");
							parentNode = parentNodeList.item(0); 
							System.out.println("parentNode ::"+parentNode);
						    childNodeList = parentNode.getChildNodes(); 
						    childNodeListLength = childNodeList.getLength();
							System.out.println("childNodeListLength ::"+childNodeListLength);
						    // Each failing check assigns errString rather than appending to it.
						    // When several checks fail, the value returned is the one set by the
						    // last failing check reached.
						    for(ctr = 0; ctr < childNodeListLength; ctr++) { 
							   childNode = childNodeList.item(ctr);
							   childNodeName = childNode.getNodeName();
							   System.out.println("childNodeName ::"+childNodeName);
								if(childNodeName.equalsIgnoreCase("role_code")){
									// The value is read by tag name from the whole document, not
									// from childNode itself.
									roleCode = genericUtility.getColumnValue("role_code", dom); 
									System.out.println("role_code entered ["+roleCode+"]");
									if(roleCode == null || roleCode.trim().length() == 0) {
									System.out.println("Role_code Comming Null");
									errString = itmDBAccess.getErrorString("role_code", "NLROLCODE", userId); 
									}else {
										// Detail1 is scanned a second time here to find its
										// attribute child.
										pNodeList = dom.getElementsByTagName("Detail1");
										pNode = pNodeList.item(0);
										cNodeList = pNode.getChildNodes();
										// the edit flag is taken from the attribute node of Detail1
										for (int s = 0; s < cNodeList.getLength(); s++) 
										{
											cNode = cNodeList.item(s);
											if (cNode.getNodeName().equalsIgnoreCase("attribute")) 
											{ 
												// The updateFlag attribute overrides the editFlag
												// argument for the rest of the call, so the
												// attribute element must carry that attribute.
												editFlag = cNode.getAttributes().getNamedItem("updateFlag").getNodeValue();
												System.out.println("Edit Flag is ["+editFlag+"]");
												// Setting s to the last index lets the loop
												// increment end the scan, so only the first
												// attribute child is read.
												s = cNodeList.getLength() - 1;
											}
										}
										// The duplicate check runs only in add mode; when editing,
										// the role row is expected to exist already.
										if("A".equalsIgnoreCase(editFlag))
										{
									     // Both sides are trimmed, so a stored ' R1 ' matches
									     // input 'R1 '.
									     sql = "SELECT COUNT(1) AS CNT FROM WF_ROLE WHERE TRIM(ROLE_CODE)=? ";
									     try
									     {
										   pstmt = conn.prepareStatement(sql);
										   pstmt.setString(1, roleCode.trim());
										   
										   rs = pstmt.executeQuery();
										   if(rs.next())
										   {
										     System.out.println("User Alrady Exist ["+rs.getInt("CNT")+"]");
										     // Any nonzero count, such as 1 for an existing R1,
										     // sets ROLAE.
										     if (rs.getInt("CNT") != 0)
										     {
										       System.out.println("User already Exist");
										       errString = itmDBAccess.getErrorString("role_code", "ROLAE",userId);
										     }
										   }
										   // The statement is closed here so that pstmt can be
										   // reassigned by later branches of the same loop;
										   // finally only closes the last one left open.
										   if (rs != null) 
										   {
										     rs.close();
										     rs = null;
										   }
										   if (pstmt != null) 
										   {
										     pstmt.close();
										     pstmt = null;
										   }
										     
									     }
									     catch(Exception e)
									     {
									       System.out.println("Exception in validating roleCode PK_value"+e.getMessage());
									       // Rethrown wrapped, and the outer catch wraps it a
									       // second time before finally closes the connection.
									       throw new ITMException(e);
									     }
										}
								}
								}else if(childNodeName.equalsIgnoreCase("descr")){
									// A null, empty or whitespace-only description gives
									// WRDESRVNUL.
									descr = genericUtility.getColumnValue("descr", dom,"1"); 
									if(descr == null || descr.trim().length() <=0)
									{
									System.out.println(" Description is null" + descr);
									errString= itmDBAccess.getErrorString("descr", "WRDESRVNUL", userId); 

									}
								}else if(childNodeName.equalsIgnoreCase("role_type")){
									// A blank role_type gives NULLROLETY. Types D and S each
									// require extra fields, and any other value passes without
									// further checks.
									roleType = genericUtility.getColumnValue("role_type", dom,"1"); 
									if(roleType == null || roleType.trim().length() <=0)
									{
									System.out.println("Role Type is null" + roleType);
									errString = itmDBAccess.getErrorString("role_type", "NULLROLETY", userId);
									}
									else
									{
										// Type D checks role_entity and role_entity_sql
										// independently. If both are blank, errString ends as
										// NULLENTSQL because that check is assigned second.
										if(roleType.equalsIgnoreCase("D"))
    									{
											roleEntity = genericUtility.getColumnValue("role_entity", dom,"1");
											roleEntitySql = genericUtility.getColumnValue("role_entity_sql", dom,"1");
											if(roleEntity == null || roleEntity.trim().length() <=0)
											{
											  System.out.println("Role entity is null" + roleEntity);
											  errString = itmDBAccess.getErrorString("role_entity", "NULLENTITY", userId);
											}
											if(roleEntitySql == null || roleEntitySql.trim().length() <=0)
											{
											  System.out.println("Role entity is null" + roleEntitySql);
											  errString = itmDBAccess.getErrorString("role_entity_sql", "NULLENTSQL", userId);
											}
    									}
										else if(roleType.equalsIgnoreCase("S"))
    									{
											// Type S only requires user_id to be non-blank;
											// whether that user exists is checked in the user_id
											// branch.
											user_code = genericUtility.getColumnValue("user_id", dom,"1");
											if(user_code == null || user_code.trim().length() ==0)
											{
											 errString = itmDBAccess.getErrorString("user_id","NULLUSER", userId);
											}
    									}
								 }
							}else if (childNodeName.equalsIgnoreCase("user_id")) {
								String userIdSQL = "";
								int userIdCount = 0;
								// A blank user_id skips the lookup here; the requirement for type
								// S is enforced in the role_type branch.
								user_code = E12GenericUtility.checkNull(genericUtility.getColumnValue("user_id", dom));
								if (!"".equalsIgnoreCase(checkNull(user_code))) {
									// The code is matched exactly, with no trimming, unlike the
									// role_code check.
									userIdSQL = "SELECT COUNT(*) AS COUNT FROM USERS WHERE CODE = ?";
									pstmt = conn.prepareStatement(userIdSQL);
									pstmt.setString(1, user_code);
									
									
									rs = pstmt.executeQuery();
									if (rs.next()) {
										userIdCount = rs.getInt("COUNT");
										BaseLogger.log("3", null, null, "activityCodeCount is :::" + userIdCount);
									}
									rs.close();
									rs = null;
									pstmt.close();
									pstmt = null;
									// A count of zero means no such user, so USERCODEIV is set
									// using the getErrorString overload that also takes the
									// connection.
									if (userIdCount > 0) {
									} else {
										BaseLogger.log("3", null, null, "Invalid roleCode :::[" + userIdCount + "]");
										errString = itmDBAccess.getErrorString("user_id", "USERCODEIV",
												userId, "", conn);
										// This break leaves the for loop, not the switch, so
										// children after user_id are not checked and control goes
										// to the log line and the case break.
										break;
									}
								}


							}
						}
						System.out.println("------------------Outside case 1------------------");
							break;
							case 2: //case2: Detail2
							   // Case 2 validates the first Detail2 of dom; dom2 is used only to
							   // log how many Detail2 elements it holds.
							   parentNodeList = dom.getElementsByTagName("Detail2");
							   System.out.println("ParentNodeList Length in case 2 is ["+parentNodeList.getLength()+"]");
							   parentNode = parentNodeList.item(0); 
							   pNodeList = dom2.getElementsByTagName("Detail2");
							   System.out.println("pNodeList Length in case 2 is ["+pNodeList.getLength()+"]");
							   parentNodeListLength = pNodeList.getLength(); 
							   childNodeList = parentNode.getChildNodes(); 
							   for(ctr = 0; ctr < childNodeList.getLength(); ctr++) 
							   {  
								   	childNode = childNodeList.item(ctr);
								   	childNodeName = childNode.getNodeName(); 
									// The element here is userid without an underscore. An empty
									// value is reported against field "user_id", while an unknown
									// code is reported against "userid".
									if(childNodeName.equalsIgnoreCase("userid"))
									{
									// An element with no child node counts as missing; a
									// whitespace-only text child counts as present and goes to the
									// lookup.
									if (childNode.getFirstChild() == null) {
										errString = itmDBAccess.getErrorString("user_id",  "NLUSERID", userId);
									}
									else
									{
										String userIdSQL = "";
										int userIdCount = 0;
										// The value is re-read by tag name from the whole
										// document, not taken from childNode.
										user_code = E12GenericUtility.checkNull(genericUtility.getColumnValue("userid", dom));
										
											userIdSQL = "SELECT COUNT(*) AS COUNT FROM USERS WHERE CODE = ?";
											pstmt = conn.prepareStatement(userIdSQL);
											pstmt.setString(1, user_code);
											
											
											rs = pstmt.executeQuery();
											if (rs.next()) {
												userIdCount = rs.getInt("COUNT");
												BaseLogger.log("3", null, null, "activityCodeCount is :::" + userIdCount);
											}
											rs.close();
											rs = null;
											pstmt.close();
											pstmt = null;
											// A zero count sets USERCODEIV and breaks out of the
											// child loop, so later Detail2 children are left
											// unchecked.
											if (userIdCount > 0) {
											} else {
												BaseLogger.log("3", null, null, "Invalid roleCode :::[" + userIdCount + "]");
												errString = itmDBAccess.getErrorString("userid", "USERCODEIV",
														userId, "", conn);
												break;
											}			
									   }
									}else if(childNodeName.equalsIgnoreCase("emp_code")) {
										// An empty emp_code element gives NULLEMPCOD without
										// querying.
										if (childNode.getFirstChild() == null) {
											errString = itmDBAccess.getErrorString("emp_code",  "NULLEMPCOD", userId);
										}
									else {
									
										String empCodeSQL = "";
										int empCodeCount = 0;
										empCode = E12GenericUtility.checkNull(genericUtility.getColumnValue("emp_code", dom));
										System.out.println("15072022 empCode :::["+empCode+"]");
										
										// The employee code is matched exactly against EMPLOYEE.
										empCodeSQL = "SELECT COUNT(*) AS EMP_COUNT FROM EMPLOYEE WHERE EMP_CODE = ?";
										pstmt = conn.prepareStatement(empCodeSQL);
										pstmt.setString(1, empCode);
										
										
										rs = pstmt.executeQuery();
										if (rs.next()) {
											empCodeCount = rs.getInt("EMP_COUNT");
											BaseLogger.log("3", null, null, "15072022 empCodeCount:::[" + empCodeCount+"]");
										}
										rs.close();
										rs = null;
										pstmt.close();
										pstmt = null;
										// A zero count sets EMPCODIV and stops scanning the
										// remaining children, as in the userid branch.
										if (empCodeCount > 0) {
											
										} else {
											BaseLogger.log("3", null, null, "Invalid roleCode :::[" + empCodeCount + "]");
											errString = itmDBAccess.getErrorString("emp_code", "EMPCODIV",
													userId, "", conn);
											break;
										}			
								   }
									}
									}
							   break;
							}
								}catch(Exception e)
								{
									System.out.println(e);
									throw new ITMException(e);
								}finally
								{
									// A failure while closing is wrapped and thrown, and per Java
									// finally semantics it replaces any exception already
									// propagating from the try block.
									try
									{
										if(rs != null){
											rs.close();
											rs = null;
										}
										if(pstmt !=null)
										{
											pstmt.close();
											pstmt=null;
										}
										if(conn != null)
										{
											conn.close();
											conn = null;
										}
									}catch(Exception e)
									{
										throw new ITMException(e);
									}
								}
								// Empty when every check passed or no form matched objContext.
								return errString;
							}
			
			/**
			 * With no documents, no field values are produced.
			 */
			public String itemChanged() throws ITMException {
				return(""); 
			}

			/**
			 * Parses the three strings the same way as wfValData. Any Exception is returned as
			 * createErrorString text rather than thrown.
			 */
			public String itemChanged(String xmlString, String xmlString1, String xmlString2, String objContext,
					String currentColumn, String editFlag, String xtraParams) throws ITMException {
				 Document dom = null;
		         Document dom1 = null;
		         Document dom2 = null;
		         String errString = "";

		         E12GenericUtility genericUtility = new E12GenericUtility(); 
		         try
		         {
		        	  System.out.println("Value of xmlString ["+xmlString+"]");
		        	  System.out.println("Value of xmlString ["+xmlString1+"]");
		        	  System.out.println("Value of xmlString ["+xmlString2+"]");
		                if (xmlString != null && xmlString.trim().length() != 0) { 
		                    dom = genericUtility.parseString(xmlString);
		                } 
		                if (xmlString1 != null && xmlString1.trim().length() != 0) {
		                    dom1 = genericUtility.parseString(xmlString1); 
		                }
		                if (xmlString2 != null && xmlString2.trim().length() != 0) { 
		                    dom2 = genericUtility.parseString(xmlString2);
		                }     
		                errString = itemChanged(dom, dom1, dom2, objContext, currentColumn, editFlag,xtraParams); 
		              System.out.println("ErrString :"+errString);
		          } catch (Exception e) { 

		                  System.out.println("Exception :RoleMaster :itemChanged(String,String):"+e.getMessage()+":"); 
		                  errString = genericUtility.createErrorString(e);
		          }
		         System.out.println("Returning from RoleMaster itemChanged");
		         return errString; 
			}
			
			/**
			 * Builds a Root XML reply with a Header echoing editFlag and one detail section for
			 * the form. For example, objContext "1" and currentColumn "itm_default" give a Detail1
			 * holding chg_date, chg_user and chg_term. A form number other than 1 or 2 yields only
			 * the header and the closing Root.
			 */
			public String itemChanged(Document dom, Document dom1, Document dom2, String objContext,
					String currentColumn, String editFlag, String xtraParams) throws ITMException {
				System.out.println(":::Inside itemchanged :::");
				int currentFormNo = 0;
				StringBuffer valueXmlString = new StringBuffer();
				E12GenericUtility genericUtility = new E12GenericUtility();
				String chgDate = "", chgUser = "", chgTerm = "";
				String roleType = "",eventCarr = "", descr = "", descr1 = "", userId="",subjectStr="",includeData="",emailAddr="";
				String roleEntity ="", roleEntitySql="",dynRoleRef="",ruleType="", ruleExpress="", expressInput="";
				String sql = "";
				ResultSet rs = null;
				PreparedStatement pstmt = null;
				Connection conn  = null;
				
				try{
					// The change date is the current time formatted with the application date
					// format.
					SimpleDateFormat sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
	                 chgDate = sdf.format(new java.util.Date());
	                 chgUser = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode");
	                 chgTerm = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "termId");
	                 System.out.println("objContext :::"+objContext);
	                 if (objContext != null && objContext.trim().length() > 0) 
	     			{    	 
	     				currentFormNo = Integer.parseInt(objContext);	 
	     			} 
	                 // A connection is opened on every call, even when only defaults are returned,
	                 // and is closed in finally.
	                 if(conn == null) {
	             			conn = getConnection();
	             		}
	                 valueXmlString = new StringBuffer("<?xml version=\"1.0\"?>\r\n<Root>\r\n<Header>\r\n<editFlag>");
	                 valueXmlString.append(editFlag).append("</editFlag>\r\n</Header>\r\n");
	                 System.out.println("currentform no"+currentFormNo);
	                 switch(currentFormNo){
	                	 case 1 : //form roleMaster part 1
	                		 valueXmlString = valueXmlString.append("<Detail1>\r\n"); //detail 1 begin
	                         // currentColumn must be non-null; a null value throws
	                         // NullPointerException, which is wrapped in ITMException below.
	                         if(currentColumn.equalsIgnoreCase("itm_default"))
	                         {
	                               System.out.println("itm_default ["+currentFormNo+"]");
	                         		// On itm_default, the audit fields are filled with the current
	                         		// date, the login code and the terminal id from xtraParams.
	                         		valueXmlString.append("<chg_date><![CDATA[").append(checkNull(chgDate)).append("]]></chg_date>\r\n");
	                         		valueXmlString.append("<chg_user><![CDATA[").append(checkNull(chgUser)).append("]]></chg_user>\r\n");
	                         		valueXmlString.append("<chg_term><![CDATA[").append(checkNull(chgTerm)).append("]]></chg_term>\r\n");
	                         	
	            	              }
	                         else if(currentColumn.equalsIgnoreCase("itm_defaultedit"))
	                         {
	                              // itm_defaultedit adds nothing, so an empty Detail1 is returned.
	                              System.out.println("Inside itm_defaultedit");
	                         }
	                         else if(currentColumn.equalsIgnoreCase("role_code"))
	                         {
	                        	 // Looks up the role by exact role_code with no trimming. If no
	                        	 // row matches, every field stays "" and empty elements are still
	                        	 // emitted.
	                        	 String roleCode = checkNull(genericUtility.getColumnValue("role_code", dom));
	                        	 sql = "select role_type,event_carr,descr,user_id,subject_str,include_data,email_addr,role_entity,role_entity_sql,dyn_role_ref from wf_role where role_code=?";
	                        	 pstmt = conn.prepareStatement(sql);
	                        	 pstmt.setString(1, roleCode);
	                        	 rs = pstmt.executeQuery();
	                        	 if(rs.next()) {
	                        		roleType = rs.getString("role_type");
	                        		eventCarr = rs.getString("event_carr");
	                        		descr = rs.getString("descr");
	                        		userId = rs.getString("user_id");
	                        		subjectStr = rs.getString("subject_str");
	                        		includeData = rs.getString("include_data");
	                        		emailAddr = rs.getString("email_addr");
	                    			roleEntity = rs.getString("role_entity");
	                    			roleEntitySql = rs.getString("role_entity_sql");
	                    			dynRoleRef = rs.getString("dyn_role_ref");
	                        	 }
	                        	 rs.close();
	                        	 rs=null;
	                        	 pstmt.close();
	                        	 System.out.println("role type is ["+roleType+"]");
	                        	 pstmt=null;
	                        	 System.out.println();
	                        	 // The CDATA sections let values containing characters such as <
	                        	 // or &, for example in role_entity_sql, pass through unescaped.
	                        	 // checkNull turns SQL NULL into an empty string.
	                        	 valueXmlString = valueXmlString.append("<role_type><![CDATA[").append(checkNull(roleType)).append("]]></role_type>\r\n");	                        		
	                        	 valueXmlString = valueXmlString.append("<event_carr><![CDATA[").append(checkNull(eventCarr)).append("]]></event_carr>\r\n");
	                     		 valueXmlString = valueXmlString.append("<descr><![CDATA[").append(checkNull(descr)).append("]]></descr>\r\n");
	                     		 valueXmlString = valueXmlString.append("<user_id><![CDATA[").append(checkNull(userId)).append("]]></user_id>\r\n");
	                     		 valueXmlString = valueXmlString.append("<subject_str><![CDATA[").append(checkNull(subjectStr)).append("]]></subject_str>\r\n");
	                     		 valueXmlString = valueXmlString.append("<include_data><![CDATA[").append(checkNull(includeData)).append("]]></include_data>\r\n");
	                     		 valueXmlString = valueXmlString.append("<email_addr><![CDATA[").append(checkNull(emailAddr)).append("]]></email_addr>\r\n");
	                    		 valueXmlString = valueXmlString.append("<role_entity><![CDATA[").append(checkNull(roleEntity)).append("]]></role_entity>\r\n");
	                    		 valueXmlString = valueXmlString.append("<role_entity_sql><![CDATA[").append(checkNull(roleEntitySql)).append("]]></role_entity_sql>\r\n");
	                    		 // The element is named dynRoleRef, while the column it comes from
	                    		 // is dyn_role_ref.
	                    		 valueXmlString = valueXmlString.append("<dynRoleRef><![CDATA[").append(checkNull(dynRoleRef)).append("]]></dynRoleRef>\r\n");
	                         }
	                	
	                         // Any other column name in form 1 produces an empty Detail1 element.
	                         valueXmlString = valueXmlString.append("</Detail1>\r\n");
	                         break;
	                	 case 2 : //roleMaster part2
	                		 System.out.println("Case 2...."+currentFormNo+"]");
	                		 valueXmlString = valueXmlString.append("<Detail2>\r\n"); //detail 2 begin
	                         // Form 2 only reacts to the two default events; any other column
	                         // gives an empty Detail2.
	                         if(currentColumn.equalsIgnoreCase("itm_default"))
	                         {
	                        	 valueXmlString.append("<chg_date><![CDATA[").append(checkNull(chgDate)).append("]]></chg_date>\r\n");
	                        	 valueXmlString.append("<chg_user><![CDATA[").append(checkNull(chgUser)).append("]]></chg_user>\r\n");
	                        	 valueXmlString.append("<chg_term><![CDATA[").append(checkNull(chgTerm)).append("]]></chg_term>\r\n");
	      	              }
	                         else if(currentColumn.equalsIgnoreCase("itm_defaultedit"))
	                         {
	                        	 System.out.println("Inside itm_defaultedit");
	                         }
	                         valueXmlString = valueXmlString.append("</Detail2>\r\n");//part 2 end
	                         break;
	                	
	                 }	 
	             }catch(Exception e) {
	            	 System.out.println("Exception :WfDesign :itemChanged(Document,String):"+e.getMessage()+":");
	                 // Appending the error is pointless because the exception is thrown next and
	                 // the buffer is never returned.
	                 valueXmlString = valueXmlString.append(genericUtility.createErrorString(e));
	                 // The exception is rethrown wrapped, so the partly built buffer is discarded.
	                 throw new ITMException(e);
	             }finally
	             {
	            	 // Unlike wfValData, a failure while closing here is only printed and does not
	            	 // replace the result.
	            	 try {              
	                  	if(rs != null){
	                   	 rs.close(); 
	                   	 rs = null;
	                     }
	                     if(pstmt != null)
	                     {
	                         pstmt.close(); 
	                         pstmt = null;
	                     }
	                     if(conn != null)
	                     {
	                         conn.close();
	                         conn      = null;
	                     }
	                  }catch(Exception e)
	                  {
	                 	System.out.println(e.getMessage());
	                  } 
	             } 

				// Root is closed after finally and is reached only when the try block finished
				// without an exception.
				valueXmlString.append("</Root>\r\n"); 
				 return valueXmlString.toString(); 
			}
			
			/**
			 * Returns "" for null and the input unchanged otherwise, so missing parameters and SQL
			 * NULLs become empty text in the XML.
			 */
			private String checkNull(String input)
			{
				if (input == null)
				{
					input = "";
				}
				return input;
			}
}
