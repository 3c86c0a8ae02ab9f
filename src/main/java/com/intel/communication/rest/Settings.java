package com.intel.communication.rest;

/**
 * <p>
 * The objective of this class is to store the endpoints for the cloud services
 * </p>
 * 
 */
public class Settings {

    /**
     * <p>
     * Cloud services endpoint
     * </p>
     */
    public static String CLOUD_SERVICES_ENDPOINT = "https://api.vendor.example";

    /**
     * <p>
     * Login success endpoint
     * </p>
     */
    public static String LOGIN_SUCCESS_ENDPOINT = "https://id.vendor.example/identityui/LogOn/LogOnCompleted";
}
