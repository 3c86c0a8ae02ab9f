/*
 * Manages privacy permissions as XACML policies sent through a CDF connector. mIdsMap tracks, for
 * each permission id, at most one permit policy and one deny policy, each named by the permission
 * id, a colon and a random UUID. addAccessRequest parses a JSON request and splits its resources
 * by access flag. It then reconciles them against mIdsMap, sends new policies and deletes outdated
 * ones. getAccessRequests merges application details stored in SharedPreferences with the
 * connector's current policies and rebuilds mIdsMap from those policies. Every public method
 * except initial first requires a valid token.
 */
package com.intel.privacyapplication.policies;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.intel.awareness.AwareHub.Service.AwareHubApp;
import com.intel.privacyapplication.cdf.CDFConnectorInterface;
import com.intel.privacyapplication.utils.JsonUtils;
import com.intel.privacyapplication.utils.ServicesInfo;
import com.intel.privacyapplication.utils.Token;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessRequests {
	
	public static final String PERMISSION_RESOURCE_SHOW = "show";
	public static final String RESOURCE_DISPLAYNAME_KEY = "resourceDisplayName";
	public static final String SOURCES_KEY = "sources";
	public static final String IS_SOURCE_KEY = "is_source";
	public static final String PACKAGE_KEY = "package";
	public static final String POLICY_ID_KEY = "id";
	private static final String TAG = "AWARE_PRIVACY";
	/**
	 * Joins a permission id to a per-policy UUID; getPermissionIdFromPolicy splits at its first
	 * occurrence, so "p1:u1" maps back to "p1".
	 */
	public static final String ID_SEPARATOR = ":";
	private CDFConnectorInterface mConnector;
	public static final String RESOURCE_URI_KEY = "resourceUri";
	public static final String PERMISSION_PREFERENCES = "PermissionPreferences";
	/**
	 * Maps permission id to its permit and deny policy ids, with "" meaning no policy on that
	 * side. It lives only in memory and holds just what addAccessRequest added until
	 * getAccessRequests repopulates it from the connector.
	 */
	public Map<String, PolicyId> mIdsMap;
	
	/**
	 * Constructor of AccessRequest
	 * @param cdfConnector
	 */
	public AccessRequests(CDFConnectorInterface cdfConnector){
		mConnector = cdfConnector;
		mIdsMap = new HashMap<String, PolicyId>();
	}
	
	public void initial() {
		mConnector.addAwareSystemPermission();
	}

	/**
	 * Create new access requests. The method creates permissions. A valid token
	 * must be provided for a successful operation.
	 * 
	 * @param token
	 *            User token. If the user is not logged in the method will throw
	 *            runtime exception going forward.
	 * @param access
	 *            Request to be parsed
	 * @return id of the stored permission
	 */
	public String addAccessRequest(Token token, String access, boolean isSource)
	{
		if(token.isTokenValid() == false)
		{
			throw new RuntimeException("User is not logged in");
		}
		PermissionParser parser;
		String id = "", idaccess = "", idnoaccess = "";
		boolean deleteAccess = false, deleteNoAccess = false;
		try
		{
			parser = new PermissionParser(access);
			Map<String, AccessInterface> accessMap = new HashMap<String, AccessInterface>();
			Map<String, AccessInterface> noaccessMap = new HashMap<String, AccessInterface>();
			
			loadPermissionsMap(parser, accessMap, noaccessMap);
			
			// An empty id marks a brand-new permission: a permission id is minted and a policy id
			// is minted for each non-empty side. Only this branch writes the application details
			// to preferences.
			if (parser.getId().equals(""))
			{
				id = UUID.randomUUID().toString();
				idaccess = "";
				idnoaccess = "";		
				
				if (!accessMap.isEmpty())
				{
					idaccess = id + ID_SEPARATOR + UUID.randomUUID().toString();
				}
				if (!noaccessMap.isEmpty())
				{
					idnoaccess = id + ID_SEPARATOR + UUID.randomUUID().toString();
				}
				PolicyId pId = new PolicyId(idaccess, idnoaccess);
				mIdsMap.put(id, pId);
				persistPermission(id, new ApplicationInfo(parser.getApplicationPackageName(), getServicesMap(parser.getServicesInfo(), false), isSource));
			} 
			else
			{
				id = parser.getId();
				//requesting access already requested or modify for source to sink
				PolicyId pi = mIdsMap.get(id);
				// A tracked id is reconciled side by side. A side with an existing policy keeps
				// its id while the request still has values for it, and is scheduled for deletion
				// when it has none. Gaining values on one side schedules deletion of the other
				// side.
				if (pi != null)
				{
					// Example: tracked ("p:a","") and a request with only deny values. The access
					// side has an id but an empty map, so deleteAccess is set and idaccess is
					// "p:a". The deny side has values but no id, so idnoaccess becomes "p:" plus a
					// new UUID. Result: a deny policy is sent, "p:a" is deleted, and the stored
					// pair becomes ("", new id).
					String idRealAccess = pi.getIdAccess();
					String idNoRealAccess = pi.getIdNoAccess();				
					//No access id yet but access values now: create the access id and delete the no_access policy
					if(idRealAccess.equals("") && !accessMap.isEmpty())
					{
						idaccess = id + ID_SEPARATOR + UUID.randomUUID().toString();
						deleteNoAccess = true;
					}	
					if(idRealAccess.equals("") && accessMap.isEmpty())
					{
						Log.i(TAG,"access id is empty");
					}
					// Check for modification of access list in case for new access values and already access ids, delete no_access id
					if(!idRealAccess.equals("") && !accessMap.isEmpty())
					{
						deleteNoAccess = true;
						idaccess = idRealAccess;
						// Clearing means buildXACMLPolicies sends no new permit policy while
						// idaccess still names the tracked one.
						accessMap.clear();
					}
					// Access list empty but an access id exists: delete the access policy
					else if(!idRealAccess.equals("") && accessMap.isEmpty())
					{
						deleteAccess = true;
						idaccess = idRealAccess;
					}
					// No no_access id yet but no_access values now: create the no_access id and delete the access policy
					if(idNoRealAccess.equals("") && !noaccessMap.isEmpty())
					{
						idnoaccess = id + ID_SEPARATOR + UUID.randomUUID().toString();
						deleteAccess = true;
					}
					if(idNoRealAccess.equals("") && noaccessMap.isEmpty())
					{
						Log.i(TAG,"noaccess id is empty");
					}
					// Check for modification of no_access list in case for new no_access values and already no_access ids, delete access id
					if(!idNoRealAccess.equals("") && !noaccessMap.isEmpty())
					{
						deleteAccess = true;
						idnoaccess = idNoRealAccess;
						noaccessMap.clear();
					}
					// No_access list empty but a no_access id exists: delete the no_access policy
					else if(!idNoRealAccess.equals("") && noaccessMap.isEmpty())
					{
						deleteNoAccess = true;
						idnoaccess = idNoRealAccess;
					}
					
				} else {
					// Id supplied but not tracked, for example before getAccessRequests has run:
					// ids are minted for non-empty sides and nothing is deleted or persisted.
					idaccess = "";
					idnoaccess = "";
					
					if (!accessMap.isEmpty()){
						idaccess = id + ID_SEPARATOR + UUID.randomUUID().toString();
					}
					if (!noaccessMap.isEmpty()){
						idnoaccess = id + ID_SEPARATOR + UUID.randomUUID().toString();
					}
					deleteAccess = false;
					deleteNoAccess = false;
				}
				
				// createPolicyId blanks each id flagged for deletion, so mIdsMap stops naming
				// policies that are about to be removed.
				PolicyId pIds = createPolicyId(idaccess, idnoaccess, deleteAccess, deleteNoAccess);
				mIdsMap.remove(id);
				mIdsMap.put(id, pIds);
				
			}
			
			// New policies are sent before outdated ones are deleted.
			buildXACMLPolicies(parser, idaccess, idnoaccess, accessMap, noaccessMap);
			deleteXACMLPolicies( idaccess, idnoaccess, deleteAccess, deleteNoAccess);
			return id;
		}
		catch(JSONException e)
		{
			throw new RuntimeException("Invalid request");
		}
	}

	/**
	 * For an id such as "p:u", deletes that policy and returns "p"; an id without the separator is
	 * returned unchanged and nothing is deleted.
	 */
	private String deleteInvalidPolicy(String id)
	{
		
		String permissionId = null;
		
		permissionId = id;
		if (id.contains(ID_SEPARATOR))
		{
			permissionId = id.substring(0, id.indexOf(ID_SEPARATOR));
			mConnector.deleteAccessRequest(id);
		} 
		return permissionId;
	}

	private void deleteXACMLPolicies(String idaccess, String idnoaccess, boolean deleteAccess, boolean deleteNoAccess)
	{
		if (deleteAccess)
		{
			mConnector.deleteAccessRequest(idaccess);
		}
		
		if (deleteNoAccess)
		{
			mConnector.deleteAccessRequest(idnoaccess);
		}
	}

	private PolicyId createPolicyId(String idaccess, String idnoaccess, boolean deleteAccess, boolean deleteNoAccess)
	{
		if(deleteAccess)
			idaccess="";

		if(deleteNoAccess)
			idnoaccess="";
		
		
		return new PolicyId(idaccess, idnoaccess);
	}

	private String getIdNoAccess(String id, String idnoaccess, Map<String, AccessInterface> noaccessMap)
	{
		PolicyId pId = mIdsMap.get(id);
		if (pId == null || (pId.getIdNoAccess().equals("") && !noaccessMap.isEmpty()))
		{
			idnoaccess = id + ID_SEPARATOR + UUID.randomUUID().toString();
		} 
		else
		{
			if (pId.getIdNoAccess() != "")
			{
				idnoaccess = pId.getIdNoAccess();
			}
		}
		return idnoaccess;
	}

	/**
	 * Returns a fresh id when the permission is untracked, or tracked without a permit id while
	 * accessMap has entries. Otherwise the stored permit id takes precedence over the idaccess
	 * argument; getIdNoAccess applies the same rule to the deny side.
	 */
	private String getIdAccess(String id, String idaccess, Map<String, AccessInterface> accessMap)
	{
		PolicyId pId = mIdsMap.get(id);
		if (pId == null || (pId.getIdAccess().equals("") && !accessMap.isEmpty()))
		{
			idaccess = id + ID_SEPARATOR + UUID.randomUUID().toString();
		}
		else
		{
			if (pId.getIdAccess() != "")
			{
				idaccess = pId.getIdAccess();
			}
		} 
		return idaccess;
	}

	/**
	 * An empty map sends no policy, so a cleared side or one with no requested resources produces
	 * nothing. XACMLBuilder gets true for the permit policy and false for the deny policy.
	 */
	private void buildXACMLPolicies(PermissionParser parser, String idaccess, String idnoaccess, Map<String, AccessInterface> accessMap, Map<String, AccessInterface> noaccessMap)
	{
		if (!accessMap.isEmpty())
		{
			XACMLBuilder permitPolicy = new XACMLBuilder(idaccess, accessMap, parser.getApplicationPackageName(), parser.getApplicationCertificate(), "", true); 
			mConnector.addAccessRequest(permitPolicy.toString());
		}
		if (!noaccessMap.isEmpty())
		{
			XACMLBuilder denyPolicy = new XACMLBuilder(idnoaccess, noaccessMap, parser.getApplicationPackageName(), parser.getApplicationCertificate(), "", false); 
			mConnector.addAccessRequest(denyPolicy.toString());			
		}
	}

	/**
	 * Walks the parser's resource URIs in order and routes each permission object by isAccess.
	 * URIs missing from the permission map are skipped, a null map or list leaves both outputs
	 * empty, and a repeated URI overwrites. The casts require granted entries to be
	 * AccessListImplementation and denied ones NoAccessListImplementation.
	 */
	private void loadPermissionsMap(PermissionParser parser, Map<String, AccessInterface> accessMap, Map<String, AccessInterface> noaccessMap)
	{
		//Split the requested resources into access and no_access maps
		Map<String, AccessInterface> accessPermission = parser.getAccessPermissions();
		
		List<String> resourceURI = parser.getResourceURI();
		if(accessPermission != null && resourceURI != null)
		{
			for(int i=0;i<parser.getResourceURI().size();i++)
			{
				AccessInterface accessData = accessPermission.get(resourceURI.get(i));
				if(accessData != null)
				{
					if(accessData.isAccess())
						accessMap.put(resourceURI.get(i), (AccessListImplementation) accessData);
					else
						noaccessMap.put(resourceURI.get(i), (NoAccessListImplementation) accessData);
				}
			}
		}
	}

	/**
	 * List the access requests associated to a given token
	 * 
	 * @param token
	 *            User token. If the user is not logged in the method will throw
	 *            runtime exception going forward.
	 * @return Access requests with all the information stored, in key/value APIs
	 *         requires the values to be returned in that format
	 */
	public Map<String, ApplicationInfo> getAccessRequests(Token token)
	{
		
		if(token.isTokenValid() == false)
		{
			throw new RuntimeException("User is not logged in");
		}
		
		// Stored permissions are the base; connector policies only update their services' access
		// flags and never add applications.
		Map<String, ApplicationInfo> retVal = readAllPermissions(); 	
		List<String> requests = mConnector.getAccessRequests();
		XACMLParser parser = new XACMLParser();
		//Get the list of services that are currently configured
		for(String permission : requests)
		{
			try{
				parser.parse(permission);
				// A policy id without the separator makes this throw, and the catch below skips
				// that policy like any unparsable one.
				String permissionId = getPermissionIdFromPolicy(parser.getPolicyId());
				//Update the list of permission		
				ApplicationInfo appInfo;
				if (retVal.containsKey(permissionId)){
					appInfo = retVal.get(permissionId);
					// Sets this policy's target services to granted or denied; a later policy
					// touching the same service overrides an earlier one.
					appInfo.setAccessStatus(parser.getTargets(),parser.isPermit());
					retVal.put(permissionId, appInfo);
				}else {
					Log.e(TAG, "Unable to map existing policy in Privacy Application");
				}
				
				/** Mapping ids to Permission Ids in the 1 to 1 structure */
				if(mIdsMap.containsKey(permissionId))
				{
					// Only the side matching isPermit is updated, so a second policy of the same
					// kind for one permission replaces the first id.
					PolicyId policyIds = mIdsMap.get(permissionId);
					if(parser.isPermit())
						policyIds.setIdAccess(parser.getPolicyId());
					else
						policyIds.setIdNoAccess(parser.getPolicyId());
					mIdsMap.put(permissionId, policyIds);
					
				} 
				else
				{
					PolicyId policyIds;
					if(parser.isPermit())
						policyIds = new PolicyId(parser.getPolicyId(),"");
					else
						policyIds = new PolicyId("",parser.getPolicyId());
					mIdsMap.put(permissionId,policyIds);
				}
			}
			catch(Exception e)
			{
				Log.i(TAG,"Filtering policy: " + permission);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Remove the permission from the user profile given the id.
	 * 
	 * @param token
	 *            User token. If the user is not logged in the method will throw
	 *            runtime exception going forward.
	 * @param permissionId
	 *            permission id to be removed.
	 */
	public void deleteAccessRequest(Token token, String permissionId)
	{
		if(token.isTokenValid() == false)
		{
			throw new RuntimeException("User is not logged in");
		}
		
		// A tracked permission deletes both its policy ids, including an empty one, stops being
		// tracked and loses its stored details. An untracked id is passed straight to the
		// connector as a policy id, and preferences are left alone.
		if(mIdsMap.containsKey(permissionId)){
			PolicyId pId = mIdsMap.get(permissionId);
			mConnector.deleteAccessRequest(pId.getIdAccess());
			mConnector.deleteAccessRequest(pId.getIdNoAccess());
			mIdsMap.remove(permissionId);
			removePermission(permissionId);
		} else {
			mConnector.deleteAccessRequest(permissionId);
		}
	}
	
	/**
	 * Takes the text before the first separator. With no separator, indexOf gives -1 and substring
	 * throws StringIndexOutOfBoundsException, which both callers catch per policy.
	 */
	private String getPermissionIdFromPolicy(String policyId)
	{
		return policyId.substring(0,policyId.indexOf(ID_SEPARATOR));
	}
	
	/**
	 * Builds one ApplicationInfo per stored value, keyed by the value's own id field;
	 * persistPermission writes that same id as the preference key. Values failing JSON parsing are
	 * logged and skipped. Each value is cast to String, so another preference type would throw out
	 * of this method.
	 */
	private Map<String, ApplicationInfo> readAllPermissions()
	{
		Map<String,?> persistedMap = getPreferences().getAll();
		Map<String, ApplicationInfo> retVal = new HashMap<String, ApplicationInfo>();
			
		for (String policyIdentifier : persistedMap.keySet())
		{
			try {
				String value = (String)persistedMap.get(policyIdentifier);
				ApplicationInfo appInfo = new ApplicationInfo(JsonUtils.getKeyValue(value,PACKAGE_KEY), getApplicationInfoFromJson(value,SOURCES_KEY), JsonUtils.getBooleanValue(value, IS_SOURCE_KEY));
				retVal.put(JsonUtils.getKeyValue(value, POLICY_ID_KEY), appInfo);
			} catch (JSONException e) {
				Log.e(TAG, "Error reading permission from shared Preferences");
			}
			
		}
		return retVal;
	}

	/**
	 * Stores JSON {id, package, is_source, sources:[{resourceUri, resourceDisplayName, show}]},
	 * writing resourceDisplayName only when show is true; commit writes synchronously.
	 */
	private void persistPermission(String policyIdentifier, ApplicationInfo appInfo){
		try {
			JSONObject dataObj = new JSONObject();
			dataObj.put(POLICY_ID_KEY, policyIdentifier);
			dataObj.put(PACKAGE_KEY, appInfo.getPackageName());
			dataObj.put(IS_SOURCE_KEY, appInfo.isSource());
			
			Map<String, ServicesInfo> servicesMap = appInfo.getContextSourcesMap();
			JSONArray arrayObj = new JSONArray();
			
			for(String service : servicesMap.keySet()) {
				JSONObject serviceObject = new JSONObject();
				serviceObject.put(RESOURCE_URI_KEY, service);
				if(servicesMap.get(service).isDisplay()){
					serviceObject.put(RESOURCE_DISPLAYNAME_KEY, servicesMap.get(service).getDisplayName());	
				}
				serviceObject.put(PERMISSION_RESOURCE_SHOW, servicesMap.get(service).isDisplay());
				arrayObj.put(serviceObject);
			}

			dataObj.put(SOURCES_KEY, arrayObj);
			getPreferences().edit().putString(policyIdentifier, dataObj.toString()).commit();
		} catch (JSONException e) {
			Log.e(TAG, "Error perisisting permission in shared Preferences");
		}
	}
	
	private void removePermission(String policyIdentifier){
		getPreferences().edit().remove(policyIdentifier).commit();
	}
	
	/**
	 * Copies each source into a new ServicesInfo whose access flag is forced to the argument,
	 * keeping display name and show flag.
	 */
	private Map<String, ServicesInfo> getServicesMap(Map<String, ServicesInfo> sources, boolean access){
		Map<String, ServicesInfo> retVal = new HashMap<String, ServicesInfo>();
		for(String service : sources.keySet()){
			retVal.put(service, new ServicesInfo(access, sources.get(service).getDisplayName(), sources.get(service).isDisplay()));
		}
		return retVal;
	}
	
	/**
	 * Access always starts false because it is never persisted. An entry lacking
	 * resourceDisplayName, which is the case when show was false, falls back to ("", false). An
	 * entry lacking resourceUri throws to the outer catch, which keeps the services read so far
	 * and drops the rest.
	 */
	private Map<String,ServicesInfo> getApplicationInfoFromJson(String jsonObject, String sources){
		Map<String, ServicesInfo> servicesMap = new HashMap<String, ServicesInfo>();

		try {
			JSONObject jsonAppInfo;
			jsonAppInfo = new JSONObject(jsonObject);
			
			//Get Sink ApplicationInfo
			ServicesInfo serviceInfo;
			JSONArray arrayObj = jsonAppInfo.getJSONArray(sources);
			for(int i = 0 ; i < arrayObj.length() ; i++){
				try{
					serviceInfo = new ServicesInfo(false, arrayObj.getJSONObject(i).getString(RESOURCE_DISPLAYNAME_KEY), arrayObj.getJSONObject(i).getBoolean(PERMISSION_RESOURCE_SHOW));
				}catch(JSONException e){
					serviceInfo = new ServicesInfo(false,"",false);
				}
				servicesMap.put(arrayObj.getJSONObject(i).getString(RESOURCE_URI_KEY), serviceInfo);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return servicesMap;
	}
	
	/**
	 * Reopens the app-private PermissionPreferences file through the AwareHubApp singleton on each
	 * call.
	 */
	private SharedPreferences getPreferences(){
		return AwareHubApp.getInstance().getSharedPreferences(PERMISSION_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Lists connector policies keyed by permission id, ignoring preferences and mIdsMap. When a
	 * permission has both a permit and a deny policy, only the one returned later survives.
	 */
	public Map<String, PolicyInfo> getAllAccessRequests(Token token) {
		if(token.isTokenValid() == false)
		{
			throw new RuntimeException("User is not logged in");
		}
		Map<String, PolicyInfo> permissions = new HashMap<String, PolicyInfo>();
		List<String> requests = mConnector.getAccessRequests();			
		XACMLParser parser = new XACMLParser();		
		
		for(String permission : requests)
		{
			try{
				parser = new XACMLParser();		
				parser.parse(permission);
				//Update the list of permission			
				
				String permissionId = getPermissionIdFromPolicy(parser.getPolicyId());
				String application = parser.getApplication();
				List<String> services = parser.getTargets();
				boolean access = parser.isPermit();
				PolicyInfo policyInfo = new PolicyInfo(parser.getPolicyId(), application, services, access);
			
				permissions.put(permissionId, policyInfo);
			}catch(Exception e){
				Log.i("PrivacyApp","Filtering policy: " + permission);
			}
		}
		
		return permissions;
	}
	
}
