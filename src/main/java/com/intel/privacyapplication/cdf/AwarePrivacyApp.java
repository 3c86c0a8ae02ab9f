/*
 * Lazily created singleton that ties the privacy components together. Its constructor creates a
 * CDFConnector, whose background setup calls back into onServiceConnectedPrivacy once the context
 * service interfaces are ready. Only then are the SettingEngine, AccessRequests and PolicyManager
 * built, so their getters return null before that point. The callback also refreshes the
 * preference reader and broadcasts a registration intent carrying this package's name.
 */
package com.intel.privacyapplication.cdf;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.awareness.AwareHub.Service.AwareHubApp;
import com.intel.context.service.servicesmanager.ServiceUntils;
import com.intel.privacyapplication.DumpContextProvider.PreferenceContextReader;
import com.intel.privacyapplication.policies.AccessRequests;
import com.intel.privacyapplication.policies.PolicyManager;
import com.intel.privacyapplication.settingwrapper.SettingEngine;

/**
 *  Singleton holding the components of the privacy application
 *
 */
public final class AwarePrivacyApp {

    private static final String TAG = "PrivacyApplication";
    private static AwarePrivacyApp sApplication = null;
    private CDFConnector mConnector = null;
    private AccessRequests mAccessRequests = null;
    private PolicyManager mPolicyManager = null;
    private SettingEngine mSettingEngine = null;
    private Context mContext;

    private AwarePrivacyApp() {
        Log.e("CDFConnector", "AwarePrivacyApp");
        // The hub application object serves as the Context for package lookups, intents and
        // dialogs.
        mContext = AwareHubApp.getInstance();
        mConnector = new CDFConnector(this);
        sApplication = this;
    }

    public static AwarePrivacyApp getInstance() {
        // The first call creates the instance and, through the connector, starts the background
        // setup task.
        if (sApplication == null) {
            sApplication = new AwarePrivacyApp();
        }
        return sApplication;
    }

    /**
     *  Return current connector
     *
     * @return current connector instance
     */
    public CDFConnector getConnector() {
        return mConnector;
    }

    /**
     *  Return current access request manager
     *
     * @return current access request instance
     */
    public AccessRequests getAccessRequests() {
        return mAccessRequests;
    }

    /**
     *  Return current policy manager
     *
     * @return current policy manager instance
     */
    public PolicyManager getPolicyManager() {
        return mPolicyManager;
    }

    /**
     *  Return current setting engine instance
     *
     * @return current setting engine instance
     */
    public SettingEngine getSettingEngine(){
        return mSettingEngine;
    }

    /*
     *  When user already on ContexService
     */
    public void onServiceConnectedPrivacy() {
        Log.i(TAG, "onServiceConnectedPrivacy--AwarePrivacyApp");
        // Created first, from the Historical interface that the connector has obtained by the time
        // this callback runs; ServiceInfo reaches it through getSettingEngine.
        mSettingEngine = new SettingEngine(mConnector.getHistorical());
        PreferenceContextReader.getInstance().refresh();
        initialPolicy();
        String action = "com.intel.privacyapplication.CS_REGISTER";
        Intent myIntent = new Intent(action);
        //allow registering not started applications
        myIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        myIntent.putExtra("packageName",mContext.getPackageName());
        ServiceUntils.addNativeServices(mContext,myIntent,mContext.getPackageName());
        Log.d(TAG, "Add packageName " + mContext.getPackageName() + " with action " + action);
        mContext.sendBroadcast(myIntent);
    }

    private void initialPolicy() {
        // AccessRequests is built before PolicyManager, which takes it, and initial() runs once
        // both exist.
        mAccessRequests = new AccessRequests(mConnector);
        mPolicyManager = new PolicyManager(mAccessRequests);
        mAccessRequests.initial();
    }

    public Context getApplicationContext() {
        return mContext;
    }

}
