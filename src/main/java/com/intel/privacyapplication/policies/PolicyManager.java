/*
 * Keeps the app's privacy choices in step with the access-request store. On construction it loads
 * every stored request on a background thread. Then, on the UI thread, it records each key's
 * policy id in mAccessList, groups the ids into access and no-access pairs in the store's mIdsMap,
 * and hands the map to the context and application readers. A change to a service, or to one
 * application's service, creates a new request through PermissionBuilder and overwrites the id
 * kept for that permission key. Package removal deletes the service-level and app-level requests
 * that mAccessList knows about.
 */
package com.intel.privacyapplication.policies;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.intel.awareness.AwareHub.Service.AwareHubApp;
import com.intel.privacyapplication.DumpContextProvider.AppInformationReader;
import com.intel.privacyapplication.DumpContextProvider.PreferenceContextReader;
import com.intel.privacyapplication.ui.CustomApplicationInfo;
import com.intel.privacyapplication.utils.ServicesInfo;
import com.intel.privacyapplication.utils.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;

public class PolicyManager {
	private static final String TAG = "PolicyManager";

	/**
	 * Null until the background load completes.
	 */
	private Map<String, PolicyInfo> mPolicyMap;
	private AccessRequests mAccessRequests = null;
	private Context mContext = null;
	private SharedPreferences mPreferences;

	/**
	 * Maps a permission key, such as "privacy_loc" or "privacy_loc_com.example.app", to the id the
	 * store returned for it.
	 */
	private HashMap<String, String> mAccessList = new HashMap<String, String>();
	private Map<String, String> mServicesMap = new HashMap<String, String>();

	private PreferenceContextReader mContextReader;
	private AppInformationReader mAppReader;

	public PolicyManager(AccessRequests accessRequests) {

		Log.d(TAG, "PolicyManager");
		mContextReader = PreferenceContextReader.getInstance();
		mAppReader = AppInformationReader.getInstance();

		mAccessRequests = accessRequests;

		mContext = AwareHubApp.getInstance();

		mPreferences = mContext.getSharedPreferences(
				"ContextSourcePreferences", Context.MODE_PRIVATE);
		(new GetStoredPolicies()).execute();
	}

	private class GetStoredPolicies extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the result is read only in onPostExecute, which runs after
			// this returns.
			mPolicyMap = mAccessRequests.getAllAccessRequests(new Token(
					"ABCDE"));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The map is indexed before the readers are told about it, so mAccessList is already
			// filled when they react.
			updatePolicyMap(mPolicyMap);
			mContextReader.updateServiceAccess(mPolicyMap);
			mAppReader.updateApplicationAccess(mPolicyMap);
		}

		private void updatePolicyMap(Map<String, PolicyInfo> policyMap) {
			Iterator<Entry<String, PolicyInfo>> it;

			// First pass: each stored key maps to its policy id, replacing any id recorded earlier
			// for that key.
			for (it = policyMap.entrySet().iterator(); it.hasNext();) {
				Entry<String, PolicyInfo> pairs = it
						.next();
				PolicyInfo pi = pairs.getValue();
				String policyId = pi.getPolicyId();
				mAccessList.put(pairs.getKey(), policyId);
			}

			// Second pass: fills the access or no-access slot of the key's PolicyId, creating the
			// pair when absent; a second policy for a slot that is already filled is only logged,
			// and the first id is kept.
			for (it = policyMap.entrySet().iterator(); it.hasNext();) {

				Entry<String, PolicyInfo> pairs = it
						.next();

				String id = pairs.getKey();
				String policyId = pairs.getValue().getPolicyId();
				boolean isAccess = pairs.getValue().isAccess();

				PolicyId pi = mAccessRequests.mIdsMap.get(id);
				if (pi == null) {
					pi = new PolicyId("", "");
					if (isAccess)
						pi.setIdAccess(policyId);
					else
						pi.setIdNoAccess(policyId);
					mAccessRequests.mIdsMap.put(id, pi);
				} else {
					if (isAccess) {
						if (pi.getIdAccess().equals(""))
							pi.setIdAccess(policyId);
						else {
							Log.e(TAG, "error occured in policy manager");

						}
					} else {
						if (pi.getIdNoAccess().equals(""))
							pi.setIdNoAccess(policyId);
						else {
							Log.e(TAG, "error occured in policy manager!!!");
						}
					}
				}

			}
		}
	}

	private void buildPermission(String paramId, String appname,
			String packageName, String cert,
			Map<String, ServicesInfo> resources, boolean isAddAccess,
			boolean isSource) {
		ArrayList<String> permissions = new ArrayList<String>();
		// The request always carries the single verb "create", whatever the target access.
		permissions.add(PermissionParser.PERMISSION_CREATE);

		try {
			PermissionBuilder permissionBuilder = new PermissionBuilder(paramId,
					appname, packageName, cert, resources, permissions);
			String id = mAccessRequests.addAccessRequest(new Token("ABCDE"),
					permissionBuilder.toString(), isSource);
			// The new id replaces any id stored under the same key; on JSONException nothing is
			// sent or recorded.
			mAccessList.put(paramId, id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private List<String> getServicesNames(
			Map<String, ServicesInfo> contextSourceIdentifiers) {
		List<String> retVal = new ArrayList<String>();
		// Each key is translated through mServicesMap when it has an entry there, otherwise the
		// key itself is used, so the list has one name per key.
		for (String name : contextSourceIdentifiers.keySet()) {
			String val = mServicesMap.get(name);
			if (val != null)
				retVal.add(val);
			else
				retVal.add(name);
		}

		return retVal;
	}

	// called when access change for service
	public void modifyAccessRequest(String identifier, String cert,
			boolean targetAccess) {

		// Service-level keys carry no package part; for example "loc" gives "privacy_loc".
		String permissionId = createPermissionId(identifier, null);
		// check if this permission was created before
		String existingId = mAccessList.get(permissionId);
		// A missing id is only logged; the request is still built and sent.
		if (existingId == null) {
			Log.e(TAG, "don't found permissionId");
		}

		Map<String, ServicesInfo> cs = createServiceInfo(identifier, targetAccess);

		// The service info carries the identifier with targetAccess as its state; the app name and
		// package are passed as null.
		buildPermission(permissionId, null, null, cert, cs, targetAccess, false);
	}

	// called when access changes for application
	public void modifyAccessRequest(String appname, String packageName,
			String cert, String identifier, boolean targetAccess) {

		String permissionId = createPermissionId(identifier, packageName);
		String existingId = mAccessList.get(permissionId);
		// With a package, "loc" and "com.example.app" give the key "privacy_loc_com.example.app",
		// which is distinct from the service-level key.
		Map<String, ServicesInfo> cs = createServiceInfo(identifier, targetAccess);
		buildPermission(permissionId, appname, packageName, cert, cs,
				targetAccess, false);
	}

	// delete permision when package is removed
	public void deleteAccessRequest(String packageName) {
		// the services the package registered, filed in the framework's registry as
		// "<package>/<identifier>"
		for (String key : mContextReader.getSharedPreferencesFile().getAll().keySet()) {
			// For example, with package "com.example.app" the key "com.example.app/loc" yields
			// "loc"; keys of other packages yield null and are skipped.
			String ident = key.startsWith(packageName + "/") ? key
					.substring(packageName.length() + 1) : null;
			// delete identifier policy
			if (ident != null) {
				Log.d(TAG, "remove identifier policy" + ident);

				String permissionId = createPermissionId(ident, null);
				// Only keys with a recorded id are deleted from the store; the local entry is
				// removed right after, so a second removal does nothing.
				if (mAccessList.containsKey(permissionId)) {
					mAccessRequests.deleteAccessRequest(new Token("ABCDE"),
							mAccessList.get(permissionId));
					mAccessList.remove(permissionId);
				}
			}
		}

		CustomApplicationInfo cai = mAppReader.getAppCustomInfo(packageName);
		// The app-level policies are removed only when mAppReader still knows the package.
		if (cai != null) {
			for (String identifier : cai.getAppServices()) {
				Log.d(TAG, "remove app policy" + identifier);
				String permissionId = createPermissionId(identifier, packageName);
				if (mAccessList.containsKey(permissionId)) {
					mAccessRequests.deleteAccessRequest(new Token("ABCDE"),
							mAccessList.get(permissionId));
					mAccessList.remove(permissionId);
				}
			}
		}
	}

	public void addServiceAccessRequest(String identifier, String cert,
			boolean targetAccess) {
		modifyAccessRequest(identifier, cert, targetAccess);
	}

	public void addAppAccessRequest(String appname, String packageName,
			String cert, Map<String, ServicesInfo> appservices,
			boolean targetAccess) {
		// One request is sent per service key; the ServicesInfo values are not read, and each
		// request is rebuilt from the key and targetAccess.
		for (Entry<String, ServicesInfo> entry : appservices.entrySet()) {
			String key = entry.getKey();
			modifyAccessRequest(appname, packageName, cert, key, targetAccess);
		}
	}

	private Map<String, ServicesInfo> createServiceInfo(String identifier,
			boolean state) {
		Map<String, ServicesInfo> cs = new HashMap<String, ServicesInfo>();
		// The map always has exactly one entry, keyed by the identifier.
		ServicesInfo si = new ServicesInfo(state, identifier, true);
		cs.put(identifier, si);
		return cs;

	}

	private String createPermissionId(String identifier, String appName) {
		String id = null;
		if (appName == null) {
			id = "privacy_" + identifier;
		} else {
			id = "privacy_" + identifier
					+ "_" + appName;
		}
		return id;
	}
}
