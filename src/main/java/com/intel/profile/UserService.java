/*
 * Fetches the caller's token scopes and user details from the cloud endpoint with a bearer-token
 * GET and parses each response into a result object. Unlike ProfileService, every method here
 * catches send and parse failures, prints them and returns the result object as it stands, so a
 * failed call yields defaults or partly parsed data rather than an exception.
 */
package com.intel.profile;

import android.os.Bundle;

import com.intel.communication.rest.Rest;
import com.intel.communication.rest.RestException;
import com.intel.communication.rest.Settings;
import com.intel.identity.ScopesResult;

public class UserService {
	/**
	 * Obtain the scope of a given access token.
	 * @param String authorization
	 * 
	 * @return ScopesResult 
	 */
	public static ScopesResult getAccessTokenScope( String authorization )
			throws RestException {

		String methodUrl =     "/scope";
		String url = Settings.CLOUD_SERVICES_ENDPOINT+ methodUrl;

		Bundle header = new Bundle();
		header.putString("authorization", "Bearer " + authorization);
		Bundle body = null;
		// Only a failure from the Rest constructor reaches the caller; everything thrown inside
		// the try below is caught.
		Rest  rest = new Rest(url, Rest.HttpMethod.GET,header, body);

		ScopesResult scopes = new ScopesResult();
		try {
			scopes.fromXML(rest.send().getResponse());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returned even after a caught failure, holding whatever ScopesResult has at that point.
		return scopes;
	}	
	
	
	public static UserDetails getUserDetails( String authorization )
			throws RestException {

		// The user details resource, the one getUserDetailsExtended reads. String.valueOf turns a
		// null endpoint into the text "null" instead of throwing.
		String url = String.valueOf(Settings.CLOUD_SERVICES_ENDPOINT) + "/identity/v2/user";

		Bundle header = new Bundle();
		header.putString("authorization", "Bearer " + authorization);
		Bundle body = null;
		Rest  rest = new Rest(url, Rest.HttpMethod.GET,header, body);

		UserDetails userDetails = new UserDetails();
		try {
			userDetails.fromXML(rest.send().getResponse());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userDetails;
	}	
	
	
	public static UserDetailsExtended getUserDetailsExtended( String authorization )
			throws RestException {

		// Same resource as getUserDetails, parsed by UserDetailsExtended, which reads different
		// XML names.
		String methodUrl =     "/identity/v2/user";
		String url = Settings.CLOUD_SERVICES_ENDPOINT+ methodUrl;

		Bundle header = new Bundle();
		header.putString("authorization", "Bearer " + authorization);
		Bundle body = null;
		Rest  rest = new Rest(url, Rest.HttpMethod.GET, header, body);

		UserDetailsExtended userDetails = new UserDetailsExtended();
		try {
			userDetails.fromXML(rest.send().getResponse());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userDetails;
	}


}
