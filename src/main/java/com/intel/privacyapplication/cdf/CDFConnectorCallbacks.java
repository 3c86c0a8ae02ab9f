package com.intel.privacyapplication.cdf;

/**
 * CDFConnector calls AwarePrivacyApp.onServiceConnectedPrivacy directly, not through this
 * interface.
 */
public interface CDFConnectorCallbacks {
    /**
     * Called when the CDF interfaces are connected.
     */
    void onServiceConnectedPrivacy();
}
