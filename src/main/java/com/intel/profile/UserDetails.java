/*
 * Holds a user record, a claim id, a validated flag and a list of accounts, in a JsonData tree
 * under user.* keys; fromXML fills it from an XML response read with XMLParser, and serialize and
 * deserialize convert it to and from JSON.
 */
package com.intel.profile;

import com.intel.common.JsonData;
import com.intel.common.JsonList;
import com.intel.communication.rest.XMLParser;

public class UserDetails {
	
	private JsonData jsondata = new JsonData();
	
	/**
	 * Defaults are an empty claim id, false and an empty account list; UserService.getUserDetails
	 * hands back this object even when the request fails before parsing.
	 */
	public UserDetails(){
		jsondata.setString("user.claimId", "");
		jsondata.setBoolean("user.validated", false);
		jsondata.setJsonList("user.accounts", new JsonList());
	}
	
	 public void setClaimId( String claimId ) {
		jsondata.setString("user.claimId", claimId);
    }
    
    public String getClaimId() {
		return jsondata.getString("user.claimId");
    }
    
    
    public void setValidated( Boolean validated ) {
		jsondata.setBoolean("user.validated", validated);
    }
    
    public Boolean getValidated() {
		return jsondata.getBoolean("user.validated");
    }
    
    

    public void setAccounts (JsonList accounts ){
    	jsondata.setJsonList("user.accounts", accounts);
    }
    
    public JsonList getAccounts() {
		return jsondata.getJsonList("user.accounts");
    }
    
    
    /**
     * Reads the XML at the same user.* paths it stores under, the accounts as a list; it returns
     * true or throws.
     */
    public boolean fromXML(String xml) throws Exception
    {
  	  jsondata.clear();
	  XMLParser parser = new XMLParser(xml);
	  jsondata.setString("user.claimId", parser.getString("user.claimId"));
	  jsondata.setBoolean("user.validated", parser.getBoolean("user.validated"));
	  jsondata.setJsonList("user.accounts", parser.getList("user.accounts","account"));
	  return true;
    }
    

    public String serialize()
    {
    
  	  return jsondata.serialize();
    }

    public boolean deserialize(String jsonStr)
    {
  	  return jsondata.deserialize(jsonStr);
    }
}
