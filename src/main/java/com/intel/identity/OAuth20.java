/*
 * Holds an OAuth 2.0 token response in a JsonData map keyed by dotted paths, with accessors for
 * token, refresh token, token type and expiry. The constructor seeds every key with an empty
 * string or zero. fromXML replaces them with values read from an XML response using the same path
 * strings. serialize and deserialize convert the whole map to and from a string.
 */
package com.intel.identity;

import com.intel.common.JsonData;
import com.intel.communication.rest.XMLParser;

public class OAuth20 {
    /**
     * Backing store for all four fields; the key strings must match across the accessors, the
     * constructor and fromXML.
     */
    private JsonData jsondata = new JsonData();

    /**
     * Constructor
     */
    public OAuth20() {
        // Initial values
        jsondata.setString("OAuth20.access_token.token","");
        jsondata.setString("OAuth20.access_token.refresh_token","");
        jsondata.setString("OAuth20.access_token.token_type","");
        jsondata.setInteger("OAuth20.access_token.expires_in",0);
    }

    public void setToken(String token) {
        jsondata.setString("OAuth20.access_token.token",token);
    }

    public String getToken() {
        return jsondata.getString("OAuth20.access_token.token");
    }

    public void setRefreshToken(String refresh_token) {
        jsondata.setString("OAuth20.access_token.refresh_token",refresh_token);
    }

    public String getRefreshToken() {
        return jsondata.getString("OAuth20.access_token.refresh_token");
    }

    public void setTokenType(String token_type) {
        jsondata.setString("OAuth20.access_token.token_type",token_type);
    }

    public String getTokenType() {
        return jsondata.getString("OAuth20.access_token.token_type");
    }

    public void setExpiresIn(Integer expires_in) {
        jsondata.setInteger("OAuth20.access_token.expires_in",expires_in);
    }

    public Integer getExpiresIn() {
        return jsondata.getInteger("OAuth20.access_token.expires_in");
    }

    public boolean fromXML(String xml) throws Exception{
        // Clearing first drops prior values, so if the parser throws partway, the object may lack
        // keys the constructor had set.
        jsondata.clear();
        XMLParser parser = new XMLParser(xml);
        jsondata.setString("OAuth20.access_token.token",parser.getString("OAuth20.access_token.token"));
        jsondata.setString("OAuth20.access_token.refresh_token",parser.getString("OAuth20.access_token.refresh_token"));
        jsondata.setString("OAuth20.access_token.token_type",parser.getString("OAuth20.access_token.token_type"));
        jsondata.setInteger("OAuth20.access_token.expires_in",parser.getInteger("OAuth20.access_token.expires_in"));     

        // Returns true whenever parsing completes; failures surface as exceptions instead.
        return true;   
    }


    /**
     * Serialize the data in a string
     */
    public String serialize() {    
        return jsondata.serialize();
    }


    /**
     * Deserialize the data from a string
     */
    public boolean deserialize(String jsonStr) {  
        return jsondata.deserialize(jsonStr);
    }
}
