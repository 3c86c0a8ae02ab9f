/*
 * Wraps the context service's access control interface so the privacy app can add, remove and list
 * XACML policies in the policy set named "User". The constructor starts an AsyncTask that obtains
 * the Accessor, AccessControl and Historical interfaces on a background thread. When both
 * AccessControl and Historical are available, it calls AwarePrivacyApp.onServiceConnectedPrivacy
 * on the main thread. Policy calls use mControl directly, so they need that setup to have
 * finished. addAwareSystemPermission turns this app's signing certificate into a policy through
 * XACMLBuilder.
 */
package com.intel.privacyapplication.cdf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.intel.context.service.AccessControl;
import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.Historical;
import com.intel.context.service.PolicyMap;
import com.intel.privacyapplication.policies.XACMLBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public class CDFConnector implements CDFConnectorInterface {
    private static final String NO_FILTER = "All";
    private static final String POLICY_SET_IDENTIFIER = "User";
    private static final String TAG = "CDFConnector";
    private AccessControl mControl;
    private Accessor mAccessor;
    private Historical mHistorical;

    private AwarePrivacyApp mPrivacyApp;

    /**
     *  Constructor
     *
     * @param awarePrivacyApp
     */
    public CDFConnector(AwarePrivacyApp awarePrivacyApp) {
        Log.i(TAG, "CDFConnector()");
        mPrivacyApp = awarePrivacyApp;
        // Returns at once; the interfaces are filled in later, and the connected callback comes
        // from onPostExecute.
        new SetupCACInterfaces().execute();
    }

    /**
     *  Add access request
     *
     * @param xacmlPolicy
     */
    public void addAccessRequest(String xacmlPolicy) {
        try {
            // A CFException is logged and not rethrown, so the caller cannot tell whether the
            // policy was added.
            mControl.addPolicy(POLICY_SET_IDENTIFIER, xacmlPolicy);
        } catch (CFException e) {
            Log.i(TAG, "addAccessRequest() : " + e.message);
        }

    }

    /**
     *  Delete access request
     *
     * @param id
     */
    public void deleteAccessRequest(String id) {
        try {
            mControl.removePolicy(POLICY_SET_IDENTIFIER, id);
        } catch (CFException e) {
            Log.i(TAG, "deleteAccessRequest() : " + e.message);
        }
    }

    /**
     *  Get access request
     *
     * @return
     */
    public List<String> getAccessRequests() {
        try {
            // Asks for every policy of the User set; a missing key or a CFException yields a new
            // empty list rather than null.
            PolicyMap map = mControl.getPolicies(POLICY_SET_IDENTIFIER, NO_FILTER);
            if (map.containsKey(POLICY_SET_IDENTIFIER)) {
                return map.get(POLICY_SET_IDENTIFIER);
            }
        } catch (CFException e) {
            Log.i(TAG, "getAccessRequets failed:" + e.message);
        }

        return new ArrayList<String>();
    }

    public Historical getHistorical() {
        return mHistorical;
    }

    /**
     * Add Aware Service Access
     */
    public void addAwareSystemPermission() {
        // The signature string can be empty, as getApplicationSignature explains, and is passed to
        // XACMLBuilder as it is.
        String cert = getApplicationSignature();
        String awarePolicy = XACMLBuilder.getAwarePolicy(cert);
        addAccessRequest(awarePolicy);
    }

    /**
     * UtilityMethod to get String value of the signature of an application with package name specified in AwarePrivacyApp
     *
     */
    private String getApplicationSignature() {
        PackageManager pm = mPrivacyApp.getApplicationContext().getPackageManager();
        String signStr = "";
        try {
            // GET_SIGNATURES is needed for info.signatures to be filled.
            PackageInfo info = pm.getPackageInfo(mPrivacyApp.getApplicationContext().getPackageName(),
                                                 PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;

            // Signatures whose bytes do not parse as a certificate are skipped; with several valid
            // ones the last is kept, and a single expired or not yet valid certificate makes the
            // whole result empty.
            for (Signature sig : signatures) {
                if (sig == null) {      //just in case
                    continue;
                }
                X509Certificate cert = createCert(sig.toByteArray());
                if (cert != null) {
                    try {
                        cert.checkValidity();
                        // Encodes the raw signature bytes, not the parsed certificate, and NO_WRAP
                        // keeps line breaks out of the Base64 text.
                        signStr = Base64.encodeToString(sig.toByteArray(), Base64.NO_WRAP);
                    } catch (CertificateExpiredException e) {
                        Log.e(TAG, "Invalid Certificate: " + e);
                        return "";
                    } catch (CertificateNotYetValidException e) {
                        Log.e(TAG, "Invalid Certificate: " + e);
                        return "";
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error getting package info" + e);
        }
        return signStr;
    }


    /**
     * Uitility Method to create X509 certificate from byte array
     *
     * @param byteArray
     * @return X509Certificate
     */
    private X509Certificate createCert(byte[] byteArray) {
        X509Certificate cert = null;
        try {
            // Returns null on a parse failure, so the caller skips that signature.
            cert = X509Certificate.getInstance(byteArray);
        } catch (CertificateException e) {
            Log.e(TAG, "Error getting Certificate Instance: " + e);
        }
        return cert;
    }

    /*
    * When failed between AwareHub and CAC
    */
    public class ShowDialog implements Runnable {

        @Override
        public void run() {

            // Builds a dialog that cannot be cancelled from the application context; the Ok
            // handler is empty, so pressing it only dismisses the dialog.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mPrivacyApp.getApplicationContext());
            alertDialogBuilder.setTitle("Error connecting to CAC service");
            alertDialogBuilder.setMessage("Click Ok to exit!").setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }
    }

    /**
     * Async Task which will setup the connection to the CAC interface.
     */
    private class SetupCACInterfaces extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.e(TAG, "doInBackground");
            try {
                // Each interface is fetched only while still null, so a repeated run keeps those
                // already obtained; a CFException skips the remaining steps and leaves the later
                // fields null.
                if (mAccessor == null) {
                    mAccessor = new Accessor(mPrivacyApp.getApplicationContext());
                }

                if (mControl == null) {
                    mControl = mAccessor.getAccessControlInterface();
                }

                if (mHistorical == null) {
                    mHistorical = mAccessor.getHistoricalInterface();
                }

            } catch (CFException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread; if either interface is missing, only an error is logged and
            // onServiceConnectedPrivacy is not called.
            if (mControl == null || mHistorical == null) {
                Log.e(TAG, "get Access failed");
            } else {
                Log.d(TAG, "onPostExecute");
                mPrivacyApp.onServiceConnectedPrivacy();
            }
        }
    }
}
