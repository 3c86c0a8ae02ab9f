/*
 * Compile-time switches, all set to true, for debug, error, info, verbose and warning output.
 */
package com.intel.aware.utils;

public final class D {
    public static final boolean DEBUG = true;
    public static final boolean ERROR = true;
    public static final boolean INFO  = true;
    public static final boolean VERB  = true;
    public static final boolean WARN  = true;

    private D() { }
}
