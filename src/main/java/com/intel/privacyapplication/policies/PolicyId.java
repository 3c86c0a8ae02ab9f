/*
 * Holds the pair of policy ids recorded for one permission key: one for an access policy and one
 * for a no-access policy.
 */
package com.intel.privacyapplication.policies;

public class PolicyId {
	private String mIdAccess;
	private String mIdNoAccess;
	
	
	public PolicyId(String idAccess, String idNoAccess) {
		mIdAccess = idAccess;
		mIdNoAccess = idNoAccess;
	}


	/**
	 * Null reads as an empty string, which is the value PolicyManager tests to see whether a slot
	 * is still free.
	 */
	public String getIdAccess() {
		return mIdAccess == null ? "" : mIdAccess;
	}


	public void setIdAccess(String idAccess) {
		mIdAccess = idAccess;
	}


	public String getIdNoAccess() {
		return mIdNoAccess == null ? "": mIdNoAccess;
	}


	public void setIdNoAccess(String idNoAccess) {
		mIdNoAccess = idNoAccess;
	}
	
	
}
