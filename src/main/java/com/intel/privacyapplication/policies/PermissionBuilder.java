/*
 * Builds, in the constructor, a JSON permission request of the form {data:{id,
 * applicationDisplayName, requesterApplication, requesterCertificate, permissions:[...]}}.
 * toString returns its text.
 */
package com.intel.privacyapplication.policies;

import com.intel.privacyapplication.utils.ServicesInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionBuilder {
	
	public static final String PERMISSION_ID = "id";
	public static final String PERMISSION_DATA = "data";
	public static final String PERMISSION_APP_NAME = "applicationDisplayName";
	public static final String PERMISSION_APP_PACKAGE = "requesterApplication";
	public static final String PERMISSION_APP_CERTIFICATE = "requesterCertificate";
	public static final String PERMISSION_PERM = "permissions";
	public static final String PERMISSION_RESOURCE_NAME = "resourceDisplayName";
	public static final String PERMISSION_RESOURCE_URI = "resourceUri";
	public static final String PERMISSION_ACCESS = "access";
	public static final String PERMISSION_NO_ACCESS = "noaccess";
	public static final String PERMISSION_SHOW = "show";
	
	private JSONObject mJsonObj;
	
	public PermissionBuilder(String id, String applicationDisplayName,
			String requesterApplication, String requesterCertificate,
			Map<String, ServicesInfo> resourceUri, List<String> permissions) throws JSONException
	{
		 
		mJsonObj = new JSONObject();
		 
		JSONObject dataObj = new JSONObject();	
		// Each identity field is written only when it is not the empty string, so an empty value
		// leaves its key absent from data.
		if (!"".equals(id))
			dataObj.put(PERMISSION_ID, id);
		
	    if(!"".equals(applicationDisplayName))
	    	dataObj.put(PERMISSION_APP_NAME, applicationDisplayName);

	    
	    if (!"".equals(requesterApplication))
	    {	    		
	    	dataObj.put(PERMISSION_APP_PACKAGE, requesterApplication);
		}
	    
	    if (!"".equals(requesterCertificate)){
	    	dataObj.put(PERMISSION_APP_CERTIFICATE, requesterCertificate);
	    }

	    JSONArray permissionObj = new JSONArray();
	       
	    // Adds one entry per resource URI, carrying its display name, show flag and a copy of the
	    // whole permissions list. For example, two URIs and permissions [read] give two entries,
	    // each holding [read].
	    for(String resource:resourceUri.keySet())
	    {
	    	JSONObject accessObj = new JSONObject();
	    	accessObj.put(PERMISSION_RESOURCE_NAME, resourceUri.get(resource).getDisplayName());
	    	accessObj.put(PERMISSION_RESOURCE_URI, resource);
	    	accessObj.put(PERMISSION_SHOW, resourceUri.get(resource).isDisplay());
	    	
	    	JSONArray controlObj = new JSONArray();
	    
	    	for(String perm:permissions)
	    	{							
	    		controlObj.put(perm);			
	    	}
	    	
	    	// The service's isAccess flag picks whether the list goes under access or noaccess; an
	    	// entry never has both keys.
	    	if(resourceUri.get(resource).isAccess())
	    		accessObj.put(PERMISSION_ACCESS, controlObj);
	    	else
	    		accessObj.put(PERMISSION_NO_ACCESS, controlObj);
		    permissionObj.put(accessObj);
		}
	    	dataObj.put(PERMISSION_PERM, permissionObj);
	    	mJsonObj.put(PERMISSION_DATA, dataObj);
	}
	
	@Override
	public String toString(){		
		
		String ret = "";
		
		if (mJsonObj != null) {

			// Each call also prints the JSON to standard output before returning it.
			System.out.println(mJsonObj.toString());
			ret = mJsonObj.toString();		
		}
		return ret;
	}
}
