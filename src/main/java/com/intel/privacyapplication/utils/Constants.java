/*
 * Groups string constants used elsewhere in the app: lookup key names, two extra key names, a
 * suffix and three selection labels. The private constructor stops the class from being
 * instantiated.
 */
package com.intel.privacyapplication.utils;

public final class Constants {

    /**
     * Values are used as exact names, so changing one changes which entry is read or written
     * wherever it is used.
     */
    public static final String LIBRARY_KEY = "library";
    public static final String IDENTIFIERS_KEY = "identifiers";
    public static final String SERVICE_URI_KEY = "resourceUri";
    public static final String SERVICE_DISPLAY_NAME_KEY = "resourceDisplayName";
    public static final String SERVICE_DISPLAY_KEY = "privacy";
    public static final String APP_CS_KEY = "contextsource";
    public static final String APPPACKAGE_KEY = "appPackage";
    public static final String APPNAME_KEY = "appName";
    public static final String SERVICES_KEY = "services";
    public static final String CERTIFICATE_KEY = "certificate";

    public static final String EXTRA_KEY_SERVICEINFO = "serviceInfo";
    public static final String EXTRA_KEY_APPINFO = "appInfo";

    public static final String APPINFO_SUFFIX = ".GET_APP_INFO";

    public static final String STRING_SINGLE_SELECTION = "single selection";
    public static final String STRING_MULTI_SELECTION = "multi selection";
    public static final String STRING_SEEK_SELECTION = "seek selection";

    private Constants() {
    }

}
