package com.intel.identity;

import com.intel.common.JsonData;

/** Class representing application authentication token.
 */
public class AccessToken {

    /**
     * All token fields live in this one JsonData, so serialize and deserialize cover exactly the
     * keys written here.
     */
    private JsonData jsondata = new JsonData();

    /** AccessToken object constructor.
     */
    public AccessToken() {
        // Every key is preset, with empty strings and an expires_in of 0. Getters therefore return
        // these values before any setter runs, and serialize always emits all five keys.
        jsondata.setString("access_token", "");
        jsondata.setString("token_type", "");
        jsondata.setInteger("expires_in", 0);
        jsondata.setString("refresh_token", "");
        jsondata.setString("authentication_type", "");
    }

    /** Defines application token id.
     * 
     * @param access_token
     *            The token id.
     */
    public void setAccessToken(String access_token) {
        jsondata.setString("access_token", access_token);
    }

    /** Returns application token id.
     * 
     * @return
     *           The token id.
     */
    public String getAccessToken() {
        return jsondata.getString("access_token");
    }

    /** Sets application token type information.
     * 
     * @param token_type
     *           The token type information received from auth service.
     */
    public void setTokenType(String token_type) {
        jsondata.setString("token_type", token_type);
    }

    /** Returns application token type information.
     * 
     * @return
     *           The token type information received from auth service.
     */
    public String getTokenType() {
        return jsondata.getString("token_type");
    }

    /** Sets application token expire time (in seconds from the moment it was generated).
     * 
     * @param expires_in
     *           Amount of seconds the token will last since it was generated. 
     */
    public void setExpiresIn(Integer expires_in) {
        // Counted in seconds from when the token was issued, not as an absolute expiry time.
        // Auth.storeTokenData calls intValue() on what getExpiresIn returns, so that value must
        // not come back null.
        jsondata.setInteger("expires_in", expires_in);
    }

    /** Returns application token expiration time (in seconds from the moment it was generated).
     * 
     * @return
     *           Amount of seconds the token will last since it was generated. 
     */
    public Integer getExpiresIn() {
        return jsondata.getInteger("expires_in");
    }

    /** Sets application refresh token.
     * 
     * @param refresh_token
     */
    public void setRefreshToken(String refresh_token) {
        jsondata.setString("refresh_token", refresh_token);
    }

    /** Returns application refresh token value.
     * 
     * @return
     *          result
     */
    public String getRefreshToken() {
        return jsondata.getString("refresh_token");
    }

    /** Converts token object to JSON data.
     * 
     * @return
     *          JSON string representing AccessToken object.
     */
    public String serialize() {
        return jsondata.serialize();
    }

    /** Tries to set token information from JSON representation of the object.
     * 
     * @param jsonStr
     *          JSON string representing AccessToken object.
     * @return
     *          TRUE/FALSE
     */
    public boolean deserialize(String jsonStr) {
        return jsondata.deserialize(jsonStr);
    }

    /**
     * Defines the token type (can be two legged or three legged).
     * @param authentication_type 
     *                          the auth type
     */
    public void setAuthenticationType(String authentication_type) {
        // Auth stores and compares this as the AuthenticationType text, TWO_LEGGED or
        // THREE_LEGGED. Any other string makes Auth.isLoggedIn report false.
        jsondata.setString("authentication_type", authentication_type);
    }
    
    /**
     * Method for getting what actually is the current authentication type.
     * 
     * @return auth type
     */
    public String getAuthenticationType() {
        return jsondata.getString("authentication_type");
    }

}
