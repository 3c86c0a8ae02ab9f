/*
 * Holds token-information data, a client id and a list of scopes, in a JsonData map; the
 * constructor seeds an empty id and an empty list. fromXML clears the map and refills both keys
 * from XML at the same paths. serialize and deserialize round-trip the map through a string.
 */
package com.intel.identity;

import com.intel.common.JsonData;
import com.intel.common.JsonList;
import com.intel.communication.rest.XMLParser;

public class TokenInfo {
    private JsonData jsondata = new JsonData();

    public TokenInfo() {
        jsondata.setString("tokenInfo.clientId", "");
        jsondata.setJsonList("tokenInfo.scopes", new JsonList());
    }

    public void setClientId(String clientId) {
        jsondata.setString("tokenInfo.clientId", clientId);
    }

    public String getClientId() {
        return jsondata.getString("tokenInfo.clientId");
    }

    public void setScopes(JsonList scopes) {
        jsondata.setJsonList("tokenInfo.scopes", scopes);
    }

    public JsonList getScopes() {
        return jsondata.getJsonList("tokenInfo.scopes");
    }

    public boolean fromXML(String xml) throws Exception {
        // Clearing first means a parse failure after this point leaves the object without its
        // defaults. AuthorizationService.getTokenInfo catches that failure and still returns the
        // object.
        jsondata.clear();
        XMLParser parser = new XMLParser(xml);
        jsondata.setString("tokenInfo.clientId", parser.getString("tokenInfo.clientId")); 
        jsondata.setJsonList("tokenInfo.scopes", parser.getList("tokenInfo.scopes", "scope"));     
        return true;
    }

    /**
     * Serialize the data in a string
     */
    public String serialize(){
        return jsondata.serialize();
    }

    /**
     * Deserialize the data from a string
     */
    public boolean deserialize(String jsonStr){
        return jsondata.deserialize(jsonStr);
    }
}
