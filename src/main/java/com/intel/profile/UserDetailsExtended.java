/*
 * Holds the same user record as UserDetails plus a user id and an email list, in a JsonData tree
 * under user.* keys. fromXML fills it from XML, and serialize and deserialize convert it to and
 * from JSON.
 */
package com.intel.profile;

import com.intel.common.JsonData;
import com.intel.common.JsonList;
import com.intel.communication.rest.XMLParser;

public class UserDetailsExtended {
	
	private JsonData jsondata = new JsonData();
	
	/**
	 * Seeds all five keys, the two lists as new empty JsonList objects, so each instance starts
	 * with its own lists.
	 */
	public UserDetailsExtended(){
		jsondata.setString("user.userId", "");
		jsondata.setString("user.claimId", "");
		jsondata.setBoolean("user.validated", false);
		jsondata.setJsonList("user.accounts", new JsonList());
		jsondata.setJsonList("user.emails", new JsonList());
	}
	
	 public void setUserId( String userId ) {
			jsondata.setString("user.userId", userId);
	    }
	    
	    public String getUserId() {
			return jsondata.getString("user.userId");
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
    
    
    public void setEmails (JsonList emails ){
    	jsondata.setJsonList("user.emails", emails);
    }
    
    public JsonList getEmails() {
		return jsondata.getJsonList("user.emails");
    }
    
    
    /**
     * Reads names without the user. prefix from the XML, such as userId and validated, but stores
     * them under user.* keys, so the JSON layout differs from the paths read; the getters use the
     * stored keys.
     */
    public boolean fromXML(String xml) throws Exception
    {
    	System.out.println("@@@@@@@ fromXML: "+xml);
  	  	jsondata.clear();
	  	XMLParser parser = new XMLParser(xml);
	  	jsondata.setString("user.userId", parser.getString("userId"));
	  	jsondata.setString("user.claimId", parser.getString("claimId"));
	  	jsondata.setBoolean("user.validated", parser.getBoolean("validated"));
	  	// Accounts and emails are each read as a list, and the parsed list replaces the one the
	  	// constructor made.
	  	jsondata.setJsonList("user.accounts", parser.getList("accounts","account"));
  		jsondata.setJsonList("user.emails", parser.getList("emails","email"));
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
