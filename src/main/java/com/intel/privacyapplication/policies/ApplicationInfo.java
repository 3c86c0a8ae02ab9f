/*
 * Holds an application's package name, whether it was registered as a source, and a map from
 * resource URI to ServicesInfo. AccessRequests builds it from a new request or from stored
 * preferences, then applies connector policies through setAccessStatus.
 */
package com.intel.privacyapplication.policies;

import com.intel.privacyapplication.utils.ServicesInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApplicationInfo {
	private String mPackageName;
	private Map<String,ServicesInfo> mContextSourcesMap;
	private boolean mIsSource;
	
	ApplicationInfo(String packageName, Map<String, ServicesInfo> contextSources, boolean isSource){
		mPackageName = packageName;
		mContextSourcesMap = contextSources;
		mIsSource = isSource;
	}
	
	public List<String> getContextSourcesList() {
		List<String> retVal = new ArrayList<String>();
		for(String resourceURI : mContextSourcesMap.keySet()){
			retVal.add(resourceURI);
		}
		return retVal;
	}
	
	public Map<String, ServicesInfo> getContextSourcesMap(){
		return mContextSourcesMap;
	}
	
	/**
	 * Flips the access flag of the ServicesInfo objects already in the map; URIs absent from the
	 * map are skipped, so policies never add services.
	 */
	public void setAccessStatus(List<String> services, boolean status){
		for(String service : services){
			if(mContextSourcesMap.containsKey(service)){
				mContextSourcesMap.get(service).setAccess(status);
			}
		}
		
	}
	
	public boolean isSource(){
		return mIsSource;
	}
	
	public String getPackageName(){
		return mPackageName;
	}
}
