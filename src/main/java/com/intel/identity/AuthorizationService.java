/*
 * Wraps identity-service calls as static methods. Each builds a Rest request against
 * Settings.CLOUD_SERVICES_ENDPOINT, sends it synchronously, and parses the response body into a
 * model object. Form-encoded POSTs get an authorization code, exchange a code or a refresh token
 * for an AccessToken, or request client-credential tokens. Bearer-authenticated GETs fetch
 * instance and token information. The methods share no state, but LoginActivity calls them in
 * order: postAuthorizationCode first, then postAccessToken with the returned code.
 */
package com.intel.identity;

import android.os.Bundle;

import com.intel.common.Logger;
import com.intel.communication.rest.Rest;
import com.intel.communication.rest.RestException;
import com.intel.communication.rest.Settings;

public class AuthorizationService{

	/**
	 * Sends client_id and the login state as form fields; LoginActivity passes the same state it
	 * put in the authorization URL. A RestException from sending reaches the caller, and the
	 * response is parsed with AuthCode.deserialize rather than fromXML.
	 */
	public static AuthCode postAuthorizationCode(String client_id,String state) throws RestException{
		String url=Settings.CLOUD_SERVICES_ENDPOINT+"/identity/v2/authcode";
		Bundle header = new Bundle();
        Bundle body = new Bundle();
        header.putString("Content-Type", "application/x-www-form-urlencoded"); 
        body.putString("client_id", client_id);
        body.putString("state", state); 
        
		Rest rest = new Rest(url, Rest.HttpMethod.POST, header, body);
		AuthCode authCode= new AuthCode();
		authCode.deserialize(rest.send().getResponse());
		return authCode;
	}
	
	public static OAuth20 getOauth(String client_id, String client_secret, String scope) throws RestException{
		String url=Settings.CLOUD_SERVICES_ENDPOINT+"/oauth20/token";
		// No header bundle is sent here, unlike the identity/v2 calls, which set a form
		// Content-Type.
		Bundle header = null;
		Bundle body = new Bundle();
		body.putString("client_id", client_id);
		body.putString("client_secret", client_secret);
		body.putString("scope",scope);
		body.putString("grant_type","client_credentials");
		
		Rest rest = new Rest(url, Rest.HttpMethod.POST, header, body);	
		OAuth20 oAuthTokens= new OAuth20();
		// Every exception from sending or parsing is caught here, so those failures never reach
		// the caller. The returned OAuth20 keeps its constructor defaults if send failed, or holds
		// whatever fromXML set before it threw.
		try {
			oAuthTokens.fromXML(rest.send().getResponse());
		} catch (Exception e) {
			Logger.debug("Error obtaining oAuth response from Rest");
			e.printStackTrace();
		}
		
		return oAuthTokens;
	}
	
	//From authcode to token
	public static AccessToken postAccessToken(String code, String redirect_uri,String client_id, String client_secret) throws RestException{
		String url=Settings.CLOUD_SERVICES_ENDPOINT+"/identity/v2/token";
		Bundle header = new Bundle();
        Bundle body = new Bundle();
        header.putString("Content-Type", "application/x-www-form-urlencoded"); 
        body.putString("grant_type","authorization_code");
        body.putString("code", code);
	      
        // A null redirect_uri falls back to a fixed URN value, so the redirect_uri field is always
        // present in the form body.
        if(redirect_uri!=null){
            body.putString("redirect_uri", redirect_uri);	
        } else{
            body.putString("redirect_uri", "urn:intel:identity:oauth:oob:async");	
        }
        body.putString("client_id",client_id);
        body.putString("client_secret", client_secret);
		Rest rest = new Rest(url, Rest.HttpMethod.POST, header, body);
		AccessToken accessToken= new AccessToken();
		accessToken.deserialize(rest.send().getResponse());
		// Labels the token as three-legged, since it was obtained from a code issued after a user
		// login.
		accessToken.setAuthenticationType(AuthenticationType.THREE_LEGGED.toString());
		return accessToken;
	}
	
	//From refresh token to token
	public static AccessToken postRefreshToken(String refresh_token,String client_id, String client_secret) throws RestException{
		// Uses the same endpoint as postAccessToken and differs only by grant_type=refresh_token;
		// no redirect_uri is sent.
		String url=Settings.CLOUD_SERVICES_ENDPOINT+"/identity/v2/token";
		Bundle header = new Bundle();
        Bundle body = new Bundle();
        header.putString("Content-Type", "application/x-www-form-urlencoded"); 
        body.putString("grant_type","refresh_token");
        body.putString("refresh_token", refresh_token);
	      
        body.putString("client_id",client_id);
        body.putString("client_secret", client_secret);
		Rest rest = new Rest(url, Rest.HttpMethod.POST, header, body);
		AccessToken accessToken= new AccessToken();
		accessToken.deserialize(rest.send().getResponse());
		// The refreshed token is also labelled THREE_LEGGED, matching postAccessToken.
		accessToken.setAuthenticationType(AuthenticationType.THREE_LEGGED.toString());
		return accessToken;
	}
	
	public static ApplicationInstance getApplicationInstance(String authorization) throws RestException{	
		String url=Settings.CLOUD_SERVICES_ENDPOINT+"/identity/v2/instance";
		Bundle header = new Bundle();
		// The argument is the raw token; the "Bearer " prefix is added here, so callers pass the
		// token without it.
		header.putString("authorization", "Bearer " + authorization);
		ApplicationInstance applicationInstance = new ApplicationInstance();
		Bundle body = null;
        Rest rest = new Rest(url, Rest.HttpMethod.GET, header, body);    
        // Failures are only printed, so callers get an ApplicationInstance in whatever state
        // fromXML left it, not an exception.
        try {
        	applicationInstance.fromXML(rest.send().getResponse());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return applicationInstance;
	}
	
	public static TokenInfo getTokenInfo(String authorization) throws RestException{	
		String url = Settings.CLOUD_SERVICES_ENDPOINT+"/identity/v2/tokeninfo";
		Bundle header = new Bundle();
		header.putString("authorization", "Bearer " + authorization);
		TokenInfo tokenInfo = new TokenInfo();
		Bundle body = null;
        Rest rest = new Rest(url, Rest.HttpMethod.GET, header, body);
        // As in getApplicationInstance, errors are swallowed. A failed send leaves the TokenInfo
        // at its constructor defaults: an empty clientId and an empty scope list.
        try {
        	tokenInfo.fromXML(rest.send().getResponse());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tokenInfo;
	}
}
