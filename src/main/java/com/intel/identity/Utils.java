package com.intel.identity;

import com.intel.communication.rest.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class Utils {
	/**
	 * Generate the request url for authorization
	 */
	public static String getAuthorizationRequestUrl(String client_id, String client_secret, String redirect_uri, String state, String scope){
		// Only redirect_uri is URL-encoded. client_id, state and scope are appended as they are,
		// so they must already be URL-safe.
		return Settings.CLOUD_SERVICES_ENDPOINT + "/identityui/v2/auth?client_id=" + client_id +
				"&redirect_uri=" + getEncodedUrl(redirect_uri) + "&state=" + state + "&scope="
				+ scope + "&response_type=code&auto_register=true";			
	}
	
	/**
	 * Generate a random state for authorization purpose
	 */
	public static String getRandomState(){
		// Random UUID text in hyphenated form, 36 characters long.
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Returns a string containing the encoded URL
	 */
	private static String getEncodedUrl(String url){
		String encodedurl = "";
		try {
			encodedurl = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// If encoding throws, the empty string is returned.
		return encodedurl;
	}
	
	/**
	 * Reads the authorization code from the Url
	 */
	public static String getCodeFromUrl(String url){
		// Drops the out-of-band URN plus 6 more characters. For a URN of length n, the code starts
		// at index n + 6; a shorter url throws StringIndexOutOfBoundsException.
		return url.substring("urn:intel:identity:oauth:oob:async".length() + 6, url.length());
	}

}
