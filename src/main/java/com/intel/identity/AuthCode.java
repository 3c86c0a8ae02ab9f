package com.intel.identity;

import com.intel.common.JsonData;

/**
 * Holds an authorization code and its state in one JsonData, so serialize covers exactly these two
 * keys.
 */
public class AuthCode {

    private JsonData jsondata = new JsonData();


    /** AuthCode object constructor.
     */
    public AuthCode() {
        // Both keys are preset to empty strings, so the getters return those before anything is
        // set.
        jsondata.setString("code", "");
        jsondata.setString("state", "");
    }

    /** Defines authentication code value.
     * 
     * @param code
     *              authentication code value.
     */
    public void setCode(String code) {
        jsondata.setString("code", code);
    }

    /** Returns authentication code value.
     * 
     * @return 
     *              authentication code value.
     */
    public String getCode() {
        return jsondata.getString("code");
    }

    /** Defines authentication state value.
     * 
     * @param state
     */
    public void setState(String state) {
        jsondata.setString("state", state);
    }

    /** Returns authentication state value.
     */
    public String getState() {
        return jsondata.getString("state");
    }

    /** Converts auth code object to JSON data.
     * 
     * @return
     *          JSON string representing AuthCode object.
     */
    public String serialize() {
        return jsondata.serialize();
    }

    /** Tries to set auth code information from JSON representation of the object.
     * 
     * @param jsonStr
     *              JSON string representing AuthCode object.
     */
    public boolean deserialize(String jsonStr) {
        return jsondata.deserialize(jsonStr);
    }

}
