/*
 * Contract for a resource's permission list and its access flag.
 */
package com.intel.privacyapplication.policies;

import java.util.List;

public interface AccessInterface
{
	public List<String> getAccessList();
	public void setAccessList(List<String> list);
	public boolean isAccess();
}
