/*
 * Holds a resource's permission list and always reports denying access, so AccessRequests routes
 * it into deny policies.
 */
package com.intel.privacyapplication.policies;

import java.util.List;

public class NoAccessListImplementation implements AccessInterface {

	private List<String> mlist;

	@Override
	public List<String> getAccessList() {
		return mlist;
	}

	@Override
	public void setAccessList(List<String> list) {
		this.mlist = list;	
	}

	@Override
	public boolean isAccess() {
		return false;
	}

}
