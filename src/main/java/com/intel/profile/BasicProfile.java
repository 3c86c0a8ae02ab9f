/*
 * Holds a user's first and last name in a JsonData tree under dotted keys and moves it between
 * formats: fromXML loads it from an XML response read by XMLParser, while serialize and
 * deserialize convert it to and from a JSON string.
 */
package com.intel.profile;

import com.intel.common.JsonData;
import com.intel.communication.rest.XMLParser;

public class BasicProfile {
	
	private JsonData jsondata = new JsonData();
	
	/**
	 * Seeds both name keys with empty strings, so both hold a value before any setter or load.
	 */
	public BasicProfile(){
		jsondata.setString("userProfile.basic.firstName", "");
		jsondata.setString("userProfile.basic.lastName", "");
	}
	
	 public void setFirstName( String firstName ) {
		jsondata.setString("userProfile.basic.firstName", firstName);
    }
    
    public String getFirstName() {
		return jsondata.getString("userProfile.basic.firstName");
    }
    
    
    public void setLastName( String lastName ) {
		jsondata.setString("userProfile.basic.lastName", lastName);
    }
    
    public String getLastName() {
		return jsondata.getString("userProfile.basic.lastName");
    }
    
    

    
    /**
     * Replaces the stored names with the ones found at the same dotted paths in the XML; it
     * returns true or throws, never false.
     */
    public boolean fromXML(String xml) throws Exception
    {
  	  jsondata.clear();
	  XMLParser parser = new XMLParser(xml);
	  jsondata.setString("userProfile.basic.firstName", parser.getString("userProfile.basic.firstName"));
	  jsondata.setString("userProfile.basic.lastName", parser.getString("userProfile.basic.lastName"));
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
