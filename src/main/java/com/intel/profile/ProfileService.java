package com.intel.profile;

import android.os.Bundle;

import com.intel.communication.rest.Rest;
import com.intel.communication.rest.RestException;
import com.intel.communication.rest.Settings;
import com.intel.communication.rest.Utils;

import org.apache.http.entity.StringEntity;

/**
 * Static REST calls for the profile endpoints. Each builds its URL from
 * Settings.CLOUD_SERVICES_ENDPOINT, sends the token as a Bearer authorization header, and parses
 * the XML reply into a profile object.
 */
public class ProfileService {
	
	/*    /users/{userId}/fullprofile namespace*/
	/**
	 * Creates/modifies profile fields by the user with the given userId.
	 * 
	 * @param String userId
	 * @param String authorization
	 * @param FullProfile fullProfile
	 * 
	 * @return FullProfile
	 */
	public static FullProfile putFullProfile(String userId , String authorization, FullProfile fullProfile)
			throws RestException {

		String methodUrl =     "/users/{userId}/fullprofile";
		String url = Settings.CLOUD_SERVICES_ENDPOINT+ methodUrl;

		Bundle uriFormatter = new Bundle();
	
		// Fills the {userId} placeholder in the path, so this key must match the placeholder name
		// exactly.
		uriFormatter.putString("userId", userId);

		url = Utils.FormatUrl(url, uriFormatter);

		Bundle header = new Bundle();
	
		// The token is passed without its scheme, and "Bearer " is prepended here.
		header.putString("authorization", "Bearer " + authorization);

		FullProfile profile = new FullProfile();
		// Send and parse failures are printed and thrown as a RestException, so the caller never
		// takes an empty or partly filled profile for the stored one.
		try {
			Rest rest = new Rest(url, Rest.HttpMethod.PUT, header, new StringEntity(fullProfile.serialize()));
			profile.fromXML(rest.send().getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RestException(-1, e.getMessage());
		}

		return profile;
	}
	
	
	
	/**
	 * Obtains the full profile for the user with the given userId.
	 * 
	 * @param String userId
	 * @param String authorization
	 * 
	 * @return FullProfile
	 */
	public static FullProfile getFullProfile(String userId , String authorization )
			throws RestException {

		String methodUrl =     "/users/{userId}/fullprofile";		
		String url = Settings.CLOUD_SERVICES_ENDPOINT+ methodUrl;

		Bundle uriFormatter = new Bundle();
	
		// Same placeholder substitution as in putFullProfile, so the key must stay "userId".
		uriFormatter.putString("userId", userId);

		url = Utils.FormatUrl(url, uriFormatter);

		Bundle header = new Bundle();
	
		header.putString("authorization", "Bearer " + authorization);

		Bundle body = null;
		Rest  rest = new Rest(url, Rest.HttpMethod.GET,header, body);

		FullProfile profile = new FullProfile();

		try {
			profile.fromXML(rest.send().getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RestException(-1, e.getMessage());
		}

		return profile;
	}
	
	/**
	 * Obtain the full profile for the requesting user.
	 * @param String authorization
	 * 
	 * @return FullProfile
	 */
    public static FullProfile getFullProfile(String authorization )
			throws RestException {

		// "me" stands for the user the token belongs to, so no userId is substituted and no
		// formatting step is needed.
		String methodUrl =     "/users/me/fullprofile";
		String url = Settings.CLOUD_SERVICES_ENDPOINT+ methodUrl;

		Bundle header = new Bundle();
		header.putString("authorization", "Bearer " + authorization);
		Bundle body = null;
		Rest  rest = new Rest(url, Rest.HttpMethod.GET,header, body);

		FullProfile profile = new FullProfile();
		
		// Any failure is thrown as a RestException instead of returning empty defaults or a
		// partial tree.
		try {
			profile.fromXML(rest.send().getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RestException(-1, e.getMessage());
		}

		return profile;
	}
	
	
	/*    /users/{userId}/basic namespace*/
	/**
	 * Obtain basic profile information for the user with the given userId.
	 * @param String userId
	 * @param String authorization
	 * 
	 * @return BasicProfile
	 */
	public static BasicProfile getBasicProfile(String userId , String authorization )
			throws RestException {

		String methodUrl =     "/users/{userId}/basic";
		String url = Settings.CLOUD_SERVICES_ENDPOINT+ methodUrl;

		Bundle uriFormatter = new Bundle();
	
		// Fills {userId} in the basic profile path.
		uriFormatter.putString("userId", userId);

		url = Utils.FormatUrl(url, uriFormatter); 

		Bundle header = new Bundle();
	
		header.putString("authorization", "Bearer " + authorization);

		Bundle body = null;
		Rest  rest = new Rest(url, Rest.HttpMethod.GET,header, body);

		BasicProfile profile = new BasicProfile();
		// Failures are printed and thrown, so callers can tell an empty name from a failed call.
		try {
			profile.fromXML(rest.send().getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RestException(-1, e.getMessage());
		}

		return profile;
	}
	

	/**
	 * Obtain the basic profile information for the requesting user.
	 * @param String authorization
	 * 
	 * @return BasicProfile
	 */
	public static BasicProfile getBasicProfile( String authorization )
			throws RestException {

		// Token-owner variant of the basic profile call, so no placeholder is filled.
		String methodUrl =     "/users/me/basic";
		String url = Settings.CLOUD_SERVICES_ENDPOINT+ methodUrl;

		Bundle header = new Bundle();
		header.putString("authorization", "Bearer " + authorization);
		Bundle body = null;
		Rest  rest = new Rest(url, Rest.HttpMethod.GET,header, body);

		BasicProfile profile = new BasicProfile();
		try {
			profile.fromXML(rest.send().getResponse());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RestException(-1, e.getMessage());
		}

		return profile;
	}
	

}
