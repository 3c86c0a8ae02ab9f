/*
 * Shows the permission dialog for a newly installed app, built from a JSON string passed in the
 * "appInfo" extra. onCreate lists the services the app requests as bullets. Allow or Deny records
 * the choice by adding a CustomApplicationInfo to AppInformationReader and sending an access
 * request to the policy manager, then finishes the activity. JsonUtils reads the top-level keys
 * appName, appPackage and certificate, and the services array is parsed directly.
 */
package com.intel.privacyapplication.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.intel.awareness.AwareHub.R;
import com.intel.privacyapplication.DumpContextProvider.AppInformationReader;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;
import com.intel.privacyapplication.policies.PolicyManager;
import com.intel.privacyapplication.utils.JsonUtils;
import com.intel.privacyapplication.utils.ServicesInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the components related to the Dialog Activity shown when a new app is installed.
 *
 * @see {@link JsonUtils}
 */
public class DialogActivity extends Activity implements View.OnClickListener {
    private Button mAllowBtn, mDenyBtn;
    private String mAppinfo = "";
    private AwarePrivacyApp mPrivacyApp;
    private TextView mText;
    private TextView mServicesList;

    private static final String TAG = "AWARE_PRIVACY-DialogActivity";
    private static final int RETRIES = 4;
    private static final int WAIT_TIME = 250;
    private static final int SPACES = 15;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ps_dialog_layout);

        Bundle bundleData = getIntent().getExtras();

        if (bundleData != null) {
            // Bundle.getString gives null when the key is absent, which the check below covers.
            mAppinfo = bundleData.getString("appInfo");
        }

        mText = (TextView) findViewById(R.id.ps_dialogText);
        mServicesList = (TextView) findViewById(R.id.ps_servicesList);

        if (mText != null && mAppinfo != null && mServicesList != null) {

            mText.setText(JsonUtils.getKeyValue(mAppinfo, "appName"));
            mText.append(" will be able to access the following on your phone:");

            Map<String, ServicesInfo> info;
            // Access is passed as false because these entries are used only for display.
            info = getServicesInfoFromJson(mAppinfo, "services", false);
            for (String service : info.keySet()) {
                String name;
                // The display name is preferred. Entries whose display fields failed to parse have
                // an empty name and fall back to the text after the URI's last dot, with quote,
                // pipe and bracket characters removed; for example "a.b.[gps]" becomes "gps".
                if (!info.get(service).getDisplayName().equals(""))
                    name = info.get(service).getDisplayName();
                else
                    name = service.substring(service.lastIndexOf('.') + 1).replaceAll("[\"|\\]|\\[]", "");

                // Html.fromHtml lets the name carry markup. The span covers the whole rendered
                // text, with a gap of SPACES pixels after the bullet.
                SpannableString bulletItem = new SpannableString(Html.fromHtml(name));
                bulletItem.setSpan(new BulletSpan(SPACES), 0, Html.fromHtml(name).length(), 0);
                mServicesList.append(bulletItem);
                mServicesList.append("\n");
            }

            mAllowBtn = (Button) findViewById(R.id.ps_dialogButtonAllow);
            mDenyBtn = (Button) findViewById(R.id.ps_dialogButtonDeny);

            if (mAllowBtn != null && mDenyBtn != null) {
                mAllowBtn.setOnClickListener(this);
                mDenyBtn.setOnClickListener(this);

                // Fetched here as well, although addApplicationToList fetches it again before use.
                mPrivacyApp = AwarePrivacyApp.getInstance();
            }
        }
    }


    public void onClick(final View v) {
        // Both button ids are compared, so the buttons must have been found in onCreate before any
        // click arrives.
        if (v.getId() == mAllowBtn.getId()) {
            addApplicationToList(true);
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setComponent(new ComponentName(JsonUtils.getKeyValue(mAppinfo, "appPackage"), getAppName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();
        }
        if (v.getId() == mDenyBtn.getId()) {
            addApplicationToList(false);
            finish();
        }
    }


    private void addApplicationToList(final boolean access) {

        // Holding this monitor is required because wait() below may be called only by the thread
        // that owns it; here the wait acts as a timed pause.
        synchronized (this) {
            mPrivacyApp = AwarePrivacyApp.getInstance();
            String appName = JsonUtils.getKeyValue(mAppinfo, "appName");
            String appPackage = JsonUtils.getKeyValue(mAppinfo, "appPackage");
            String appCert = JsonUtils.getKeyValue(mAppinfo, "certificate");

            CustomApplicationInfo cai = new CustomApplicationInfo();

            cai.setAppName(appName);
            cai.setAppCert(appCert);
            cai.setAppPackage(appPackage);
            // Services are parsed with the chosen access, so every entry starts with that flag;
            // setAccessStatus then sets it again on all of them.
            cai.setAppServices(getServicesInfoFromJson(mAppinfo, "services", access));
            cai.setAccessStatus(access);

            AppInformationReader.getInstance().addCustomApp(cai);

            // CHECK if we have valid instance of CAC...
            if (mPrivacyApp != null) {
                PolicyManager policyManager = null;
                int tries = 0;
                // Polls for the policy manager with up to RETRIES + 1 = 5 attempts. Each failed
                // attempt is followed by a WAIT_TIME wait, so the loop gives up after about 1250
                // ms. It runs on the thread that handled the click.
                do {
                    policyManager = mPrivacyApp.getPolicyManager();
                    if (policyManager != null) {
                        break;
                    }

                    try {
                        wait(WAIT_TIME);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Error waiting connection to CAC");
                    }
                    tries++;
                } while (tries <= RETRIES);

                if (policyManager != null) {
                    // Parses the services again, so the policy manager gets its own map, separate
                    // from the one cai holds.
                    policyManager.addAppAccessRequest(appName, appPackage, appCert, getServicesInfoFromJson(mAppinfo, "services", access), access);
                } else {
                    Log.e(TAG, "No policy manager from PrivacyApplication");
                }
            } else {
                Log.e(TAG, "No PrivacyApplication instance");
            }
        }
    }


    private Map<String, ServicesInfo> getServicesInfoFromJson(final String jsonObject,
                                                              final String keyName,
                                                              final boolean access) {
        Map<String, ServicesInfo> retVal = new HashMap<String, ServicesInfo>();

        try {
            JSONObject jsonAppinfo = new JSONObject(jsonObject);
            // A missing key, or one that is not an array, throws here and yields an empty map.
            JSONArray servicesArray = jsonAppinfo.getJSONArray(keyName);

            for (int i = 0; i < servicesArray.length(); i++) {
                ServicesInfo info;

                // If resourceDisplayName or privacy is missing, the service is still kept, with an
                // empty name and privacy false.
                try {
                    info = new ServicesInfo(access,
                            servicesArray.getJSONObject(i).getString("resourceDisplayName"),
                            servicesArray.getJSONObject(i).getBoolean("privacy"));
                } catch (JSONException e) {
                    info = new ServicesInfo(access, "", false);
                }
                // A missing resourceUri ends the loop but keeps the entries already added. When
                // URIs repeat, the last entry wins.
                retVal.put(servicesArray.getJSONObject(i).getString("resourceUri"),
                        info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }


    /**
     * Returns the class name of the first activity the package declares, or "(unknown)" when the
     * package is missing or declares none. This name is the component used for the launch intent.
     */
    private String getAppName() {
        PackageInfo packageInfo = null;
        String name = "(unknown)";

        try {
            packageInfo =
                    getPackageManager().getPackageInfo(JsonUtils.getKeyValue(mAppinfo, "appPackage"),
                            PackageManager.GET_ACTIVITIES);

            if (packageInfo != null && packageInfo.activities != null
                    && packageInfo.activities.length > 0) {
                name = packageInfo.activities[0].name;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error getting package info: " + e);
        }
        return name;
    }

}
