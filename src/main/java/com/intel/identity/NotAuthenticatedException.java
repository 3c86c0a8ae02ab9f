/*
 * Thrown when tokens are requested before init or login supplied them.
 */
package com.intel.identity;

public class NotAuthenticatedException extends Exception {
    @Override
    public String getMessage() {
        return "Tokens not available. Please, you need to invoke the init or login methods previously";
    }
}
