/*
 * Holds a resource's permission list and always reports granting access, so AccessRequests routes
 * it into permit policies.
 */
package com.intel.privacyapplication.policies;

import java.util.List;

public class AccessListImplementation implements AccessInterface {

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
		return true;
	}
	
}
