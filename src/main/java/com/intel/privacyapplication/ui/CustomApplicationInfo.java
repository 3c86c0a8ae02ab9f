/*
 * Holds one app's identity (name, package, certificate, version and icon) and a map from service
 * URI to ServicesInfo. Access is tracked per service. Setting it writes the flag to every service,
 * while reading it reports whether any displayed service is allowed. The service methods require
 * setAppServices to have been given a non-null map.
 */
package com.intel.privacyapplication.ui;

import android.graphics.drawable.Drawable;

import com.intel.privacyapplication.utils.ServicesInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class will be work as a Object with User created
 */
public class CustomApplicationInfo {
	private String mAppCert;
	private String mAppPackage;
	private String mAppName;
	private String mVersionName;
	private Drawable mIcon;
	private Map<String, ServicesInfo> mServices;


	public void setAppName(String appName) {
		mAppName = appName;
	}


	public void setAppPackage(String appPackage) {
		mAppPackage = appPackage;
	}


	public void setAppCert(String appCert) {
		mAppCert = appCert;
	}


	public void setAppServices(Map<String, ServicesInfo> services) {
		mServices = services;
	}


	public void setVersionName(String versionName) {
		mVersionName = versionName;
	}


	public void setIcon(Drawable icon) {
		mIcon = icon;
	}


	public String getVersionName() {
		return mVersionName;
	}


	public Drawable getIcon() {
		return mIcon;
	}


	public String getAppName() {
		return mAppName;
	}


	public String getAppPackage() {
		return mAppPackage;
	}


	public String getAppCert() {
		return mAppCert;
	}


	public List<String> getAppServices() {
		List<String> ret = new ArrayList<String>();

		// Copies the keys into a new list, so callers can change the result without touching the
		// map.
		for (String source : this.mServices.keySet()) {
			ret.add(source);
		}

		return ret;
	}


	public Map<String, ServicesInfo> getServicesMap() {
		return this.mServices;
	}


	public void setAccessStatus(boolean access) {
		// Sets the same flag on every service, hidden ones included.
		for (String source : this.mServices.keySet()) {
			mServices.get(source).setAccess(access);
		}
	}


	/**
	 * Services hidden from display are ignored, and an empty map gives false. For example, a
	 * hidden allowed service together with a shown denied one yields false.
	 */
	public boolean isAccess() {
		boolean result = false;
		for (String source : this.mServices.keySet()) {
			if (mServices.get(source).isDisplay()) {
				if (mServices.get(source).isAccess()) {
					return true;
				}
			}
		}
		return result;
	}

}
