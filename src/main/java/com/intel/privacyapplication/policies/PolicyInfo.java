/*
 * Carries one stored policy: its id, the application it concerns, its list of service ids and
 * whether it grants access.
 */
package com.intel.privacyapplication.policies;

import java.util.List;

public class PolicyInfo {
	private String mPolicyId;
	private String mApplication;
	private boolean mAccess;
	private List<String> mService;

	public PolicyInfo(String policyId, String app, List<String> serviceId,
			boolean isAccess) {
		this.mPolicyId = policyId;
		mApplication = app;
		mService = serviceId;
		mAccess = isAccess;
	}

	public String getApplication() {
		return mApplication;
	}

	public String getPolicyId() {
		return mPolicyId;
	}

	public List<String> getService() {
		return mService;
	}

	public void setService(List<String> service) {
		this.mService = service;
	}

	public boolean isAccess() {
		return mAccess;
	}

	/**
	 * Returns the lone service only when there is exactly one; a null list, an empty list or a
	 * list of two all give "".
	 */
	public String getPrimaryService() {
		return (mService == null || mService.size() != 1)? "" : mService.get(0);
	}

}
