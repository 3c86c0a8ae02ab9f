/*
 * Reads a JSON permission request whose fields sit under a top-level "data" object and exposes
 * them as strings, lists and maps. The constructor parses the text once and then builds the
 * resource-to-access map, so a new parser already holds that map. Scalar getters return an empty
 * string when a key is missing. List and map getters log the parse error and return whatever they
 * collected before it. The access checks look only at the first permission entry.
 */
package com.intel.privacyapplication.policies;

import android.util.Log;

import com.intel.privacyapplication.utils.ServicesInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionParser {

	private static final String TAG = "PrivacyApp";
	public static final String PERMISSION_CREATE = "create";
	public static final String PERMISSION_READ = "read";
	
	/**
	 * The "data" object; every getter reads from it, and nothing replaces it after construction.
	 */
	private JSONObject mJsonObj;
	
	
	/**
	 * Keyed by each entry's "resourceUri" and filled during construction; a later call to
	 * getAccessPermissions puts into this same map again, so a repeated URI keeps the last value
	 * written.
	 */
	private Map<String, AccessInterface> map = new HashMap<String, AccessInterface>();
	   
	public PermissionParser(String json) throws JSONException {
		JSONObject jObj = new JSONObject(json);
		// Throws JSONException when "data" is absent or is not an object, so no parser exists
		// without it.
		mJsonObj = jObj.getJSONObject("data");
		getAccessPermissions();	
	}
	
	public String getId() {
		String result = "";
		try {
			result = mJsonObj.getString("id");
		} catch (JSONException e) {}
		return result;
	}	
	
	
	public String getApplicationName() {
		String result = "";
		try {
			result = mJsonObj.getString("applicationDisplayName");
		} catch (JSONException e) {}
		return result;
	}
	
	
	public String getApplicationPackageName() {
		String result = "";
		try {
			result = mJsonObj.getString("requesterApplication");
		} catch (JSONException e) {}
		return result;
	}
	
	
	public String getApplicationCertificate() {
		String result = "";
		try {
			result = mJsonObj.getString("requesterCertificate");
		} catch (JSONException e) {}
		return result;
	}
	
	public List<String> getResourceDisplayName() {
		List<String> resources = new ArrayList<String>();
		
		try {
			JSONArray permissions = mJsonObj.getJSONArray("permissions");
			// Stops at the first entry that lacks "resourceDisplayName"; names read before it are
			// still returned, in array order.
			for (int x = 0; x < permissions.length(); x++) {
				JSONObject jObj = permissions.getJSONObject(x);
				String name = jObj.getString("resourceDisplayName");
				resources.add(name);
			} 
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return resources;
	}
	
	public List<String> getResourceURI() {
		List<String> resources = new ArrayList<String>();
		
		try {
			JSONArray permissions = mJsonObj.getJSONArray("permissions");
			for (int x = 0; x < permissions.length(); x++) {
				JSONObject jObj = permissions.getJSONObject(x);
				String name = jObj.getString("resourceUri");
				resources.add(name);
			} 
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return resources;
	}
	
	public Map<String, ServicesInfo> getServicesInfo() {
		Map<String, ServicesInfo> info = new HashMap<String, ServicesInfo>();
		try {
			JSONArray permissions = mJsonObj.getJSONArray("permissions");
			for (int x = 0; x < permissions.length(); x++) {
				// Each entry becomes a ServicesInfo built from false, the display name and the
				// "show" flag; an entry with a duplicate URI overwrites the earlier one.
				info.put(permissions.getJSONObject(x).getString("resourceUri"), new ServicesInfo(false, permissions.getJSONObject(x).getString("resourceDisplayName"), permissions.getJSONObject(x).getBoolean("show")));
			} 
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return info;
	}
	
	public boolean isAccess(String access) {
		 boolean result = false;
		 try {
			// Only the first permission entry is checked, and a missing array or an empty
			// permissions list yields false; a compareTo result of zero means the strings are
			// equal.
			JSONArray jarr = mJsonObj.getJSONArray("permissions").getJSONObject(0).getJSONArray("access");
			for (int x = 0; x < jarr.length(); x++) {
				String value = jarr.getString(x);
				if (value.compareTo(access) == 0) {
					result = true;
					break;
				}
			}
		} catch (JSONException e) {}
		 
		return result; 		
	}
	
	public boolean isNoAccess(String noaccess) {
		 boolean result = false;
		 try {
			JSONArray jarr = mJsonObj.getJSONArray("permissions").getJSONObject(0).getJSONArray("noaccess");
			for (int x = 0; x < jarr.length(); x++) {
				String value = jarr.getString(x);
				if (value.compareTo(noaccess) == 0) {
					result = true;
					break;
				}
			}
		} catch (JSONException e) {}
		 
		return result; 		
	}
	
	
	public Map<String, AccessInterface> getAccessPermissions() {
		try {
			JSONArray permissions = mJsonObj.getJSONArray("permissions");
			for (int x = 0; x < permissions.length(); x++) {
				// For each entry, the array under "access" or "noaccess" is filtered down to the
				// verbs "create" and "read", kept in array order; for example ["read","delete"]
				// becomes ["read"].
				AccessListImplementation access = null; 
				NoAccessListImplementation noaccess = null;
				
				JSONObject jsonObject = permissions.getJSONObject(x);
				JSONArray jarr = null;
				
				ArrayList<String> verbs = new ArrayList<String>();
				
			
				if (jsonObject.has("access")) {
					jarr = jsonObject.getJSONArray("access");			
					access = new AccessListImplementation();
				}
				
				
				if (jsonObject.has("noaccess")) {
					jarr = jsonObject.getJSONArray("noaccess");			
					noaccess = new NoAccessListImplementation();
				}
				
				// An entry with neither key adds nothing to the map.
				if (jarr != null) {
					for (int i = 0; i < jarr.length(); i++) {
						if (jarr.getString(i).compareTo(PERMISSION_CREATE) == 0) {
							verbs.add(jarr.getString(i));
						}
						if (jarr.getString(i).compareTo(PERMISSION_READ) == 0) {
							verbs.add(jarr.getString(i));
						}
					}
					if (access != null) {
						access.setAccessList(verbs);			
						map.put(permissions.getJSONObject(x).getString("resourceUri"), access);		
					}
					
					if (noaccess != null) {
						noaccess.setAccessList(verbs);
						map.put(permissions.getJSONObject(x).getString("resourceUri"), noaccess);
					}							
				}
			} 
		} catch (JSONException e) {
			// Any JSON error returns null instead of the map, though entries added before the
			// error stay in the field.
			return null;
		}
		
		return map;
	}
}
