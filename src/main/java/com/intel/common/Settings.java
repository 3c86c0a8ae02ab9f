package com.intel.common;

public class Settings {
    /**
     * Prefix of every log tag written through Logger.
     */
    public static final String APP_LOG_TAG = "CspAndroid";
    public static final int BUFFER_SIZE = 8096;
    public static final String DASH = "-";
    public static final boolean FOR_TESTING = true;
}
