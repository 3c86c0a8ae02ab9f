package com.intel.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonData extends json object data format
 *
 * <p>
 * JsonData extends json object data format such
 * as number, string, array and object. The data
 * store into a Hash data structure with the key-val
 * strategy.
 * </p>
 */
public class JsonData {
	
	/**
	 * Hash data structure that contain JSON object data
	 */
	private Hashtable<String, Variant> map = new Hashtable<String, Variant>();

	/**
	 * Constructor 
	 */
	public JsonData() { }

	/**
	 * Parse failures are not reported here: invalid input leaves an empty object.
	 */
	public JsonData(String jsonString) { 
		deserialize(jsonString); 
	}

	public String getString (String key) {
		return (String)get(key);
	}

	/**
	 * A missing key makes get return null, and calling toString on it throws a
	 * NullPointerException.
	 */
	public Integer getInteger (String key) {
		return new Integer(get(key).toString());
	}

	public Double getDouble (String key) {
		return (get(key) instanceof Integer ? ((Integer)get(key)).doubleValue() : (Double)get(key));
	}

	public Boolean getBoolean (String key) {
		return (Boolean)get(key);
	}

	public Date getDate (String key) {
		Date date;
		SimpleDateFormat parser = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
		parser.setTimeZone(TimeZone.getTimeZone("UTC"));

		try { 
			date = parser.parse((String)get(key)); 
		} catch (ParseException e) { 
			date = new Date(); 
		}
		return date;
	}

	public JsonList getJsonList (String key) {
		return (JsonList)get(key);
	}

	public JsonData getJsonData (String key) {
		return (JsonData)get(key);
	}

	public void setString (String key, String value) {
		set(key, value);
	}

	public void setInteger (String key, Integer value) {
		set(key, value);
	}

	public void setDouble (String key, Double value) {
		set(key, value);
	}

	public void setBoolean (String key, Boolean value) {
		set(key, value);
	}

	public void setDate (String key, Date value) {
		set(key, value);
	}

	public void setJsonList (String key, JsonList value) {
		set(key, value);
	}

	public void setJsonData (String key, JsonData value) {
		set(key, value);
	}

	public void clear() { 
		map.clear(); 
	}

	/**
	 * Keys are lowercased with spaces removed, so "Order Id" and "orderid" name one entry. A
	 * dotted key such as "a.b.c" descends into nested JsonData, and any failure on the way returns
	 * null.
	 */
	private Object get(String key) {
		String newKey;
		String keyPart;

		try {
			newKey = key.toLowerCase().replace(" ", "");
			String arr[] = newKey.split("\\.");

			if (arr.length == 1) {
				if (map.containsKey(newKey)) return map.get(newKey).get();
			} else {
				// Rest of the path after the first segment and its dot: "a.b.c" gives "b.c".
				keyPart = newKey.substring(arr[0].length() + 1);
				if (map.containsKey(arr[0])) {
					JsonData nextMap = (JsonData)map.get(arr[0]).get();
					if (nextMap != null) return nextMap.get(keyPart);
				} 
			}
		} catch (Exception e) { }

		return null;
	}

	/**
	 * An empty key is ignored. For "a.b" with no "a" entry, a new JsonData holding "b" is created
	 * and stored under "a".
	 */
	private void set(String key, Object value) {
		String keyPart;
		if (key.length() != 0) {
			key = key.toLowerCase().replace(" ", "");

			String[] arr = key.split("\\.");
			if (arr.length == 1) {
				map.put(key, new Variant(value));
			} else {
				keyPart = key.substring(arr[0].length() + 1);
				if (map.containsKey(arr[0])) {
					if (map.get(arr[0]).IsValid() == true) {
						JsonData nextMap = (JsonData) map.get(arr[0]).get();
						nextMap.set(keyPart, value);
					}
				} else {							
					JsonData newMap = new JsonData();
					newMap.set(keyPart, value);
					set(arr[0], newMap);
				}
			}
		}
	}

	private boolean isNative(Object object) {
		return (object.getClass() == Integer.class  ||
				object.getClass() == Double.class   ||
				object.getClass() == Boolean.class  ||
				object.getClass() == Date.class     ||
				object.getClass() == String.class);
	}

	public String serialize() {
		StringBuilder json = new StringBuilder();
		json.append("{");

		// Follows Hashtable enumeration order, so key order in the output is not insertion order.
		for (Enumeration<String> keys = map.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			String value = map.get(key).serialize();
			json.append (String.format("\"%s\": %s", key, value));
			if (keys.hasMoreElements()) json.append(", ");	
		}

		json.append("}");
		return json.toString();
	}

	/**
	 * Clears first; on a JSONException the map is left empty and false is returned.
	 */
	public boolean deserialize(String jsonStr) {
		boolean retValue = false; 
		map.clear();

		try {
			JSONObject converter = new JSONObject(jsonStr);
			JSONArray keys = converter.names();
			// names() is null for an empty object.
			for (int i = 0; keys != null && i < keys.length(); i++) {
				String key = keys.optString(i);
				Object jsonData = converter.get(key);
				// A number beyond int range is kept as a Double; a null value is left out.
				if (jsonData instanceof Long) jsonData = ((Long)jsonData).doubleValue();
				if (isNative(jsonData) == true) {
					set (key, jsonData);
				} else if (jsonData != JSONObject.NULL) {
					try {
						JsonData tempJson = new JsonData();
						if (tempJson.deserialize(converter.getJSONObject(key).toString())) {
							set (key, tempJson);
						}
					} catch (JSONException exception) {
						JsonList list = new JsonList();
						if (list.deserialize(converter.getJSONArray(key).toString())) {
							set (key, list);
						} else {
							throw exception; //forward to exception
						}
					}
				}
			}
			retValue = true;
		} catch (JSONException e) { 
			map.clear();
		} 

		return retValue;
	}

}
