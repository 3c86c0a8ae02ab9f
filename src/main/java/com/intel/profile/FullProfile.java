/*
 * Carries a user's full profile as one JsonData tree of sixteen string fields under dotted keys,
 * grouped as basic name, personal details, extended location and telephone. Each setter writes one
 * key and the matching getter reads it back; fromXML refills every key from an XML response, and
 * serialize and deserialize convert the whole tree to and from JSON. ProfileService sends
 * serialize output as its PUT body and builds its results with fromXML, which reads the XML at the
 * same dotted paths it stores under.
 */
package com.intel.profile;

import com.intel.common.JsonData;
import com.intel.communication.rest.XMLParser;

public class FullProfile {
	
	/**
	 * Single store behind every accessor; the class keeps no other state, so serialize reflects
	 * the latest set or load.
	 */
	private JsonData jsondata = new JsonData();
	
	/**
	 * Writes all sixteen keys with an empty string, the same key set that fromXML fills, so a new
	 * profile and a loaded one carry the same fields.
	 */
	public FullProfile(){
		jsondata.setString("userProfile.basic.firstName", "");
		jsondata.setString("userProfile.basic.lastName", "");
		jsondata.setString("userProfile.personal.birthday", "");
		jsondata.setString("userProfile.personal.maritalStatus", "");
		jsondata.setString("userProfile.personal.education", "");
		jsondata.setString("userProfile.personal.occupation", "");
		jsondata.setString("userProfile.personal.language", "");
		jsondata.setString("userProfile.personal.gender", "");
		jsondata.setString("userProfile.extended.location.country", "");
		jsondata.setString("userProfile.extended.location.locality", "");
		jsondata.setString("userProfile.extended.location.region", "");
		jsondata.setString("userProfile.extended.location.street", "");
		jsondata.setString("userProfile.extended.location.zipCode", "");
		jsondata.setString("userProfile.extended.telephone.mobile", "");
		jsondata.setString("userProfile.extended.telephone.home", "");
		jsondata.setString("userProfile.extended.telephone.work", "");
	}
	
	 /**
	  * Each setter writes its argument straight into its key with no check on format or length;
	  * the getter for the same key returns what was last stored there.
	  */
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
     * The personal group, birthday, marital status, education, occupation, language and gender, is
     * kept as free strings, so no date or enumeration rules are enforced here.
     */
    public void setBirthday( String birthday ) {
		jsondata.setString("userProfile.personal.birthday", birthday);
    }
    
    public String getBirthday() {
		return jsondata.getString("userProfile.personal.birthday");
    }
    
    
    public void setMaritalStatus( String maritalStatus ) {
		jsondata.setString("userProfile.personal.maritalStatus", maritalStatus);
    }
    
    public String getMaritalStatus() {
		return jsondata.getString("userProfile.personal.maritalStatus");
    }
    
    
    public void setEducation( String education ) {
		jsondata.setString("userProfile.personal.education", education);
    }
    
    public String getEducation() {
		return jsondata.getString("userProfile.personal.education");
    }
    
    
    public void setOccupation( String occupation ) {
		jsondata.setString("userProfile.personal.occupation", occupation);
    }
    
    public String getOccupation() {
		return jsondata.getString("userProfile.personal.occupation");
    }
    
    
    public void setLanguage( String language ) {
		jsondata.setString("userProfile.personal.language", language);
    }
    
    public String getLanguage() {
		return jsondata.getString("userProfile.personal.language");
    }
    
    
    public void setGender( String gender ) {
		jsondata.setString("userProfile.personal.gender", gender);
    }
    
    public String getGender() {
		return jsondata.getString("userProfile.personal.gender");
    }
    
    
    /**
     * Location fields live under userProfile.extended.location; changing one of these path strings
     * also needs the same change in the constructor and in fromXML, or the key would be read and
     * written in different places.
     */
    public void setCountry( String country ) {
		jsondata.setString("userProfile.extended.location.country", country);
    }
    
    public String getCountry() {
		return jsondata.getString("userProfile.extended.location.country");
    }
    
    
    public void setLocality( String locality ) {
		jsondata.setString("userProfile.extended.location.locality", locality);
    }
    
    public String getLocality() {
		return jsondata.getString("userProfile.extended.location.locality");
    }
    
    
    public void setRegion( String region ) {
		jsondata.setString("userProfile.extended.location.region", region);
    }
    
    public String getRegion() {
		return jsondata.getString("userProfile.extended.location.region");
    }
    
    
    public void setStreet( String street ) {
		jsondata.setString("userProfile.extended.location.street", street);
    }
    
    public String getStreet() {
		return jsondata.getString("userProfile.extended.location.street");
    }
    
    
    public void setZipCode( String zipCode ) {
		jsondata.setString("userProfile.extended.location.zipCode", zipCode);
    }
    
    public String getZipCode() {
		return jsondata.getString("userProfile.extended.location.zipCode");
    }
    
    
    /**
     * Telephone numbers are stored as plain strings under userProfile.extended.telephone, so
     * digits, spaces and signs pass through unchanged.
     */
    public void setMobile( String mobile ) {
		jsondata.setString("userProfile.extended.telephone.mobile", mobile);
    }
    
    public String getMobile() {
		return jsondata.getString("userProfile.extended.telephone.mobile");
    }
    
    
    public void setHome( String home ) {
		jsondata.setString("userProfile.extended.telephone.home", home);
    }
    
    public String getHome() {
		return jsondata.getString("userProfile.extended.telephone.home");
    }
    
    
    public void setWork( String work ) {
		jsondata.setString("userProfile.extended.telephone.work", work);
    }
    
    public String getWork() {
		return jsondata.getString("userProfile.extended.telephone.work");
    }

    
    /**
     * Rebuilds the whole tree from an XML document, reading each field at the same dotted path it
     * is stored under; it returns true on success, and any XMLParser error is thrown to the caller
     * rather than turned into false.
     */
    public boolean fromXML(String xml) throws Exception
    {
  	  // Cleared before parsing and all sixteen keys are then written again; if a read below
  	  // throws, the keys above it hold new values and the rest are left as clear() leaves them.
  	  jsondata.clear();
	  XMLParser parser = new XMLParser(xml);
	  jsondata.setString("userProfile.basic.firstName", parser.getString("userProfile.basic.firstName"));
	  jsondata.setString("userProfile.basic.lastName", parser.getString("userProfile.basic.lastName"));
	  jsondata.setString("userProfile.personal.birthday", parser.getString("userProfile.personal.birthday"));
	  jsondata.setString("userProfile.personal.maritalStatus", parser.getString("userProfile.personal.maritalStatus"));
	  jsondata.setString("userProfile.personal.education", parser.getString("userProfile.personal.education"));
	  jsondata.setString("userProfile.personal.occupation", parser.getString("userProfile.personal.occupation"));
	  jsondata.setString("userProfile.personal.language", parser.getString("userProfile.personal.language"));
	  jsondata.setString("userProfile.personal.gender", parser.getString("userProfile.personal.gender"));
	  jsondata.setString("userProfile.extended.location.country", parser.getString("userProfile.extended.location.country"));
	  jsondata.setString("userProfile.extended.location.locality", parser.getString("userProfile.extended.location.locality"));
	  jsondata.setString("userProfile.extended.location.region", parser.getString("userProfile.extended.location.region"));
	  jsondata.setString("userProfile.extended.location.street", parser.getString("userProfile.extended.location.street"));
	  jsondata.setString("userProfile.extended.location.zipCode", parser.getString("userProfile.extended.location.zipCode"));
	  jsondata.setString("userProfile.extended.telephone.mobile", parser.getString("userProfile.extended.telephone.mobile"));
	  jsondata.setString("userProfile.extended.telephone.home", parser.getString("userProfile.extended.telephone.home"));
	  jsondata.setString("userProfile.extended.telephone.work", parser.getString("userProfile.extended.telephone.work"));
	  return true;

    }

    /**
     * Converts the current tree to JSON; ProfileService.putFullProfile sends this string as the
     * PUT request body.
     */
    public String serialize()
    {
  	  return jsondata.serialize();
    }

    /**
     * Replaces the tree from a JSON string and passes on JsonData's success flag; no check is made
     * that the sixteen expected keys are present afterwards.
     */
    public boolean deserialize(String jsonStr)
    {
  	  return jsondata.deserialize(jsonStr);
    }
}
