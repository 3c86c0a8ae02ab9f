/*
 * Pairs a numeric error code with a message: the message goes to Exception, and the code is kept
 * in its own field.
 */
package com.intel.communication.rest;

/**
 * <p>
 * Thrown when a request can not be executed or its response can not be read. The code is -1 for
 * network and input errors.
 * </p>
 */
public class RestException extends Exception {

    private static final long serialVersionUID = 1L;

    private int code;

    /**
     * <p>
     * Constructor.
     * <p>
     * @param code Error code
     * @param message Error description, returned by getMessage()
     */
    public RestException(int code, String message) {
        super(message);
        this.code = code;
    }
}
