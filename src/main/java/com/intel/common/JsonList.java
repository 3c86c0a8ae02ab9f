package com.intel.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonList extends json array data format.
 *
 * <p>
 * JsonList extends json array data format.
 * The data store into a Array data structure
 * and could be several types of data such as
 * number, string, array, object and etc.
 * </p>
 */
public class JsonList implements Iterable<Variant> {

	/**
	 * ArrayList contain JSON array data
	 */
	private ArrayList<Variant> array = new ArrayList<Variant>();

	/**
	 * Values of a type Variant does not recognise are dropped without notice.
	 */
	public void add (Object value) {
		Variant data = new Variant(value);
		if (data.IsValid() == true) array.add(data);
	}

	public void clear() {
		array.clear();
	}

	public boolean isEmpty() {
		return array.isEmpty();
	}

	private boolean isNative(Object object) {
		return (object.getClass() == Integer.class ||
				object.getClass() == Double.class  ||
				object.getClass() == Boolean.class ||
				object.getClass() == Date.class    ||
				object.getClass() == String.class);
	}

	/**
	 * Elements are written in insertion order.
	 */
	public String serialize() {
		StringBuilder json = new StringBuilder();
		json.append("[");

		for (Iterator<Variant> it = array.iterator(); it.hasNext();) {
			json.append(it.next().serialize());
			if (it.hasNext()) json.append(", ");
		}

		json.append("]");
		return json.toString();
	}

	/**
	 * Same scheme as JsonData.deserialize: cleared first, objects tried before arrays, and any
	 * failure leaves the list empty and returns false.
	 */
	public boolean deserialize(String jsonStr) {
		boolean retValue = false;
		array.clear();

		try {
			JSONArray jsonArray = new JSONArray(jsonStr);

			for (int index = 0; index < jsonArray.length(); index++) {
				Object jsonData = jsonArray.get(index);
				// Native values go in as they are, while nested objects and arrays become JsonData
				// and JsonList. A number beyond int range is kept as a Double; a null is left out.
				if (jsonData instanceof Long) jsonData = ((Long)jsonData).doubleValue();
				if (isNative(jsonData) == true) {
					add (jsonData);
				} else if (jsonData != JSONObject.NULL) {
					try {
						JsonData tempJson = new JsonData();
						if (tempJson.deserialize(jsonArray.getJSONObject(index).toString())) {
							add (tempJson);
						}
					} catch (JSONException exception) {
						JsonList list = new JsonList();
						if (list.deserialize(jsonArray.getJSONArray(index).toString())) {
							add (list);
						} else {
							throw exception; // forward to exception
						}
					}
				}    
			}
			retValue = true;
		} catch (JSONException e) {
			array.clear();
		} 

		return retValue;
	}

	@Override
	public Iterator<Variant> iterator() { 
		return array.iterator(); 
	}

	public int count() {
		return array.size();
	}

}
