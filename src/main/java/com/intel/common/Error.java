/*
 * Wraps one description string, fixed at construction and read only through getDescription.
 */
package com.intel.common;

/**
 * Carries the human-readable description of a failure to the onFail callbacks. It is a plain
 * holder, not a Throwable, so callers import it by its full name where java.lang.Error would
 * clash.
 */
public class Error {

    private String description;

    public Error(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
