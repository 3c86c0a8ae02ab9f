/*
 * Reads a JSON array string from the launching intent's "serviceInfo" extra and shows each entry
 * as a bulleted line under a prompt. It then waits for Allow or Deny. Either button calls
 * addApplicationToList, which polls AwarePrivacyApp for a PolicyManager, registers every entry
 * with the chosen decision, passes the same decisions to PreferenceContextReader, and closes the
 * activity. mServiceInfoList is built in onCreate before the click listeners are attached, so the
 * click path always sees the parsed list.
 */
package com.intel.privacyapplication.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.intel.awareness.AwareHub.R;
import com.intel.privacyapplication.DumpContextProvider.PreferenceContextReader;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;
import com.intel.privacyapplication.policies.PolicyInfo;
import com.intel.privacyapplication.policies.PolicyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity to indicate a trusted service would like
 * to be added to the list for future use
 *
 */
public class ServiceDialogActivity extends Activity implements View.OnClickListener {
	
	private final static String TAG = "AWARE_PRIVACY_ServiceDialogActivity";

	/*To append bullets*/
	private static final int SPACES = 15;
	/** Maximum number of retries to get policyManager */
    private static final int RETRIES = 4;

    /** Time to wait while waiting for policyManager */
    private static final int WAIT_TIME = 250;

	/** AwarePrivacyApp instance */
    private AwarePrivacyApp mPrivacyApp;

    /** Service info of the new service being added */
    private String mServiceinfo="";

    /** List of service id's we are going to add */
    private List<String> mServiceInfoList;

    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ps_dialog_layout);
		
		Bundle bundleData = this.getIntent().getExtras();
		// Without extras mServiceinfo stays "". getString returns null for a missing key, and that
		// skips the whole UI setup block below.
		if(bundleData != null)
		    mServiceinfo = bundleData.getString("serviceInfo");
		
		mText = (TextView) findViewById(R.id.ps_dialogText);
		mServicesList = (TextView) findViewById(R.id.ps_servicesList);
		
		if(mText !=null && mServiceinfo!=null && mServicesList!=null) { 
			mText.append("below context source will be able to load on your phone:");
		    // An empty or malformed string fails to parse and yields an empty list, so no bullets
		    // are shown.
		    mServiceInfoList = getServiceList(this.mServiceinfo);
		    for( String service: mServiceInfoList){
		    	SpannableString bulletItem = new SpannableString(Html.fromHtml(service));
		    	// The span covers the full length of the HTML-converted text, which is recomputed
		    	// from the same string so the indices match.
		    	bulletItem.setSpan(new BulletSpan(SPACES), 0, Html.fromHtml(service).length(), 0);
		    	mServicesList.append(bulletItem);
		    	// BulletSpan acts per paragraph, so each entry needs its own newline to get a
		    	// separate bullet.
		    	mServicesList.append("\n");
		    }		    
		    mAllowBtn = (Button) findViewById(R.id.ps_dialogButtonAllow);
		    mDenyBtn = (Button) findViewById(R.id.ps_dialogButtonDeny);
		    
		    if(mAllowBtn!=null && mDenyBtn!=null) {
		    	mAllowBtn.setOnClickListener(this);
		    	mDenyBtn.setOnClickListener(this);
		    	mPrivacyApp = AwarePrivacyApp.getInstance();
		    }
		}
	}
	
	/**
	 * Converts string with service info format to a list of 
	 * individual service ID's 
	 * @param data
	 * @return list
	 */
	private List<String> getServiceList(String data){
		List<String> ret = new ArrayList<String>();
		try {
			// If the constructor throws, the list stays empty. If getString fails partway through,
			// the entries read so far are kept.
			JSONArray jarray = new JSONArray(data);
			for(int i=0; i<jarray.length();i++){
				ret.add(jarray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret;
	}


	private Button mAllowBtn;
	private Button mDenyBtn;
	private TextView mText;
	private TextView mServicesList;
	
	
	/**
	 * Handler for button clicks. Adds the service to accepted or denied list
	 */
	@Override
	public void onClick(View v) {
		// Both ids are tested in turn, but a view can match only one button, so only one decision
		// is recorded.
		if(v.getId()==mAllowBtn.getId()) {
			addApplicationToList(true);
			finish();
		}
		
		if(v.getId()==mDenyBtn.getId()) {
			addApplicationToList(false);
			finish();
		}
	}

	/**
	 * Adds application ids to denied/accepted list
	 * @param allowed
	 */
	private void addApplicationToList(boolean allowed) {
		// The instance is fetched again here because it may not have been available during
		// onCreate.
		mPrivacyApp = AwarePrivacyApp.getInstance();

		// wait() needs this monitor to be held; calling it outside the block would throw
		// IllegalMonitorStateException.
		synchronized (this) {
			Log.d(TAG, "addApplicationToList");
	        if (mPrivacyApp != null) {
	            int tries = 0;
	            PolicyManager policyManager;
                // tries runs from 0 to 4, so getPolicyManager is tried 5 times with a 250 ms wait
                // after each miss, for at most about 1250 ms in total.
                do {
                    policyManager = mPrivacyApp.getPolicyManager();
                    if (policyManager != null) {
                        break;
                    }
                    try {
                        this.wait(WAIT_TIME);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop goes on to the next attempt.
                        Log.e(TAG, "Error waiting connection to CAC");
                    }
                } while(++tries <= RETRIES);
                if (policyManager != null){
                    Map<String, PolicyInfo> answered = new HashMap<String, PolicyInfo>();
                    for(String id : mServiceInfoList){
                        policyManager.addServiceAccessRequest(id, null, allowed);
                        // Each id maps to its own PolicyInfo holding just that id. A duplicate id
                        // overwrites its map entry but is still sent to addServiceAccessRequest
                        // again.
                        answered.put(id, new PolicyInfo(null, null, Arrays.asList(id), allowed));
                    }
                    // All the decisions are sent in one batch after every request has been
                    // registered.
                    PreferenceContextReader.getInstance().updateServiceAccess(answered);
                } else {
                    Log.e(TAG, "No policy manager from PrivacyApplication");
                }
	        } else {
	            Log.e(TAG, "No PrivacyApplication instance");
	        }
		}
	}
}
