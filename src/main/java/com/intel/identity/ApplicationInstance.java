package com.intel.identity;

import com.intel.common.JsonData;
import com.intel.communication.rest.XMLParser;

/** Class holding the application instance identification token.
 */
public class ApplicationInstance {

    private JsonData jsondata = new JsonData();

    /** Application InstanceToken object constructor.
     */
    public ApplicationInstance() {
        // Preset to an empty string so getInstance and serialize have a value before any set or
        // parse.
        jsondata.setString("tokenInfo.instance", "");
    }

    /** Defines application AppInstance id.
     * 
     * @param instance
     */
    public void setInstance(String instance) {
        jsondata.setString("tokenInfo.instance", instance);
    }

    /** Returns application AppInstance id.
     */
    public String getInstance() {
        return jsondata.getString("tokenInfo.instance");
    }

    /** Tries to set instance token information from XML representation of the object.
     * 
     * @param xml
     *          XML std string representing ApplicationInstance object.
     * @return
     *          TRUE/FALSE
     * @throws Exception
     */
    public boolean fromXML(String xml) throws Exception {
        // Clearing first means only the instance key survives a parse, and anything stored before
        // is dropped.
        jsondata.clear();
        XMLParser xmlp = new XMLParser(xml);

        // The same key string is used to read from the XML and to store in the JSON.
        jsondata.setString("tokenInfo.instance", xmlp.getString("tokenInfo.instance"));
        // Returns true whenever it gets this far; failures can only leave through the declared
        // exception.
        return true;
    }

    /** Converts object to JSON data.
     * 
     * @return JSON string representing ApplicationInstance object.
     */
    public String serialize() {
        return jsondata.serialize();
    }

    /** Tries to set instance token information from JSON representation of the object.
     * 
     * @param jsonStr
     *          JSON string representing ApplicationInstance object.
     * @return
     *          TRUE/FALSE
     */
    public boolean deserialize(String jsonStr) {
        return jsondata.deserialize(jsonStr);
    }

}
