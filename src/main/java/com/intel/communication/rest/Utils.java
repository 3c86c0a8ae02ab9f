package com.intel.communication.rest;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * <p>
 * The objective of this class is to provide util methods to be used during the
 * execution process.
 * <p>
 * 
 */
public class Utils {

    /**
     * <p>
     * Replace the masks in the given URI by the object values included in the dataEntities bundle.
     * </p>
     * @param uri URI to be formatted
     * @param dataEntities Data entities
     * @return Formatted URI
     */
    public static String FormatUrl(String uri, Bundle dataEntities) {

        String retValue = uri;
        try {
            for (String key : dataEntities.keySet()) {
                Object value = dataEntities.get(key);
                // Only String, Boolean, Integer and Double values are substituted. Placeholders
                // with no matching key stay as they are, and a null value throws.
                if (value.getClass() == String.class || value.getClass() == Boolean.class || value.getClass() == Integer.class || value.getClass() == Double.class) {
                    // Example: "/users/{id}" with id="a b" gives "/users/a+b".
                    retValue = retValue.replace("{" + key + "}", URLEncoder.encode(value.toString(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
        }
        return retValue;
    }
}
