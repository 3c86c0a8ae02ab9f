/*
 * Wraps a list of scopes stored in JsonData under one key, which starts as an empty JsonList.
 * fromXML clears the map and reads the scope elements at the same path from XML. serialize and
 * deserialize convert the map to and from a string.
 */
package com.intel.identity;

import com.intel.common.JsonData;
import com.intel.common.JsonList;
import com.intel.communication.rest.XMLParser;

public class ScopesResult {
    private JsonData jsondata = new JsonData();

    public ScopesResult() {
        jsondata.setJsonList("scopesResult.scopes", new JsonList());
    }

    public void setScopes(JsonList scopes) {
        jsondata.setJsonList("scopesResult.scopes", scopes);
    }

    public JsonList getScopes() {
        return jsondata.getJsonList("scopesResult.scopes");
    }

    public boolean fromXML(String xml) throws Exception {
        jsondata.clear();
        XMLParser parser = new XMLParser(xml);
        // Items are read by the element name scope under that path.
        jsondata.setJsonList("scopesResult.scopes", parser.getList("scopesResult.scopes", "scope"));     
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
