/*
 * Bundles an HTTP status code with the body text, both set once in the constructor and never
 * changed afterwards; only the body is read back.
 */
package com.intel.communication.rest;

/**
 * <p>
 * The objective of this class is to hold the data of an HTTP response: its status code and its
 * body. The body is null when the response has no entity.
 * </p>
 */
public class RestResponse {

    private int statusCode;
    private String response;

    /**
     * <p>
     * Constructor.
     * <p>
     * @param statusCode HTTP status code
     * @param response Response body
     */
    public RestResponse(int statusCode, String response) {
        this.statusCode = statusCode;
        // Stored as given, so a missing entity stays null and callers have to check for it before
        // use.
        this.response = response;
    }

    /**
     * <p>
     * Get the response body
     * <p>
     * @return String Response body, or null when there was none
     */
    public String getResponse() {
        return response;
    }
}
