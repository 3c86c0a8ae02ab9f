/*
 * Lets the user keep a list of VIP contacts and pushes their numbers into three do-not-disturb
 * situations held by a bound service. Contacts and stored VIPs are loaded by an asynchronous
 * helper task, whose result is split into mVIPs, shown in the list, and mNonVIPs, offered in an
 * autocomplete dropdown. Picking a dropdown entry or tapping a row's delete icon moves a contact
 * between the two lists. Save stores mVIPs in shared preferences, then rewrites each found
 * situation's phone-state parameter and sends it back with a hub key. The service is bound in
 * onStart and unbound in onStop, and contact changes reach a reload through a main-thread Handler.
 */
package com.intel.awareness.AwareHub.QuickSettings.VIP;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.Service.AwareHubKey;
import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that the content observer's messages are handled on the main
 * thread by handleMessage.
 */
public class VIPEditorActivity extends Activity implements Handler.Callback {
    public static final String LABEL_VIP_EDITOR_ACTIVITY = "label-vip-editor-activity";

    private static final String TAG = "VIPEditorActivity";
    private static final String STRING_ERROR = "string-error";
    /**
     * Joins name and number in dropdown entries, and findContact rebuilds the same string to match
     * a pick, so both must use this value; for example, name "Ann" and number "555" give "Ann
     * 555".
     */
    private static final String SEPARATOR = "  ";

    private IAwareHubService mAwareHubService;
    private ListView mVIPList;
    private AutoCompleteTextView mContactsEditor;
    private ImageButton mContactsButton;
    private SharedPreferences mSharedPreferences;
    private Button mSave;
    private Context mContext;
    private ProgressDialog mProgress;
    private Handler mMainThreadHandler;

    /**
     * Replaced wholesale by each task result, while mNonVIPs keeps its instance and is cleared and
     * refilled.
     */
    private ArrayList<VIPListAdapterHelper.ContactInfo> mVIPs;
    private ArrayList<VIPListAdapterHelper.ContactInfo> mNonVIPs;
    private ArrayList<VIPListAdapterHelper.ContactInfo> mAllContacts;
    private ArrayList<String> mAutoCompleteData;
    private ArrayAdapter<String> mAutoCompleteAdapter;
    private VIPListAdapter mVIPListAdapter;
    /**
     * Keeps only one contacts task running at a time; it is set in retrieveLatestContactsAndVIPs
     * and cleared at the end of onLatestContactsAndVIPsProcessed.
     */
    private boolean mProcessContactInfoInProgress = false;
    /**
     * Created at field initialisation, so the same instance is registered in onCreate and
     * unregistered in onDestroy.
     */
    private MyContentObserver mContentObserver = new MyContentObserver();

    /**
     * These stay null until the service connects and the lookup by unique key succeeds;
     * updateVIPList skips a null descriptor.
     */
    private SituationDescriptor mNoDisturbMeeting;
    private SituationDescriptor mNoDisturbSleeping;
    private SituationDescriptor mNoDisturbDriving;

    /**
     * Reads mVIPs on every call, so after the field is replaced a notifyDataSetChanged is enough
     * and no new adapter is needed; rows are identified only by position, since getItem and
     * getItemId return placeholders.
     */
    private class VIPListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mVIPs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The listener is reattached on every bind, so a recycled row deletes the contact at
            // its current position rather than the one it was first built for.
            final int positionForOther = position;
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.vip_editor_item_layout, parent,
                    false);
                viewHolder.setNameTextView((TextView) convertView.findViewById(R.id.aware_vip_editor_item_contact_name));
                viewHolder.setNumberTextView((TextView) convertView.findViewById(R.id.aware_vip_editor_item_contact_number));
                viewHolder.setImageView((ImageView) convertView.findViewById(R.id.aware_vip_editor_item_delete_button));
                if (convertView != null) {
                    convertView.setTag(viewHolder);
                }
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The null checks skip filling the text and the click listener when the layout lacks
            // one of these ids.
            if (viewHolder.getNameTextView() != null && viewHolder.getNumberTextView() != null) {
                viewHolder.getNameTextView().setText(mVIPs.get(position).mName);
                viewHolder.getNumberTextView().setText(mVIPs.get(position).mNumber);
            }
            if (viewHolder.getImageView() != null) {
                viewHolder.getImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeVIP(mVIPs.get(positionForOther));
                        Log.d(TAG, "clicked delete button");
                    }
                });
            }
            return convertView;
        }

        /**
         * Caches the three child views in the row's tag, so that recycled rows skip findViewById.
         */
        class ViewHolder {
            private TextView mNameTextView;
            private TextView mNumberTextView;
            private ImageView mImageView;

            public void setNameTextView(TextView nameTextView) {
                this.mNameTextView = nameTextView;
            }

            public void setImageView(ImageView imageView){
                this.mImageView = imageView;
            }

            public void setNumberTextView(TextView numberTextView) {
                this.mNumberTextView = numberTextView;
            }

            public TextView getNumberTextView() {
                return this.mNumberTextView;
            }

            public TextView getNameTextView() {
                return this.mNameTextView;
            }

            public ImageView getImageView(){
                return this.mImageView;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_editor_activity);

        mVIPList = (ListView) findViewById(R.id.aware_vip_editor_list);
        mContactsEditor = (AutoCompleteTextView) findViewById(R.id.aware_vip_editor_edit);
        mContactsButton = (ImageButton) findViewById(R.id.aware_vip_contacts_select_button);
        mSharedPreferences = getSharedPreferences("preferences-vip-list-file-name", MODE_PRIVATE);
        mSave = (Button) findViewById(R.id.aware_vip_editor_save);
        mContext = this;
        mVIPs = new ArrayList<VIPListAdapterHelper.ContactInfo>();
        mNonVIPs = new ArrayList<VIPListAdapterHelper.ContactInfo>();
        mAllContacts = new ArrayList<VIPListAdapterHelper.ContactInfo>();
        mAutoCompleteData = new ArrayList<String>();

        // If any view or the preferences are missing, the method returns before it sets listeners,
        // registers the observer, starts the first load or creates the handler.
        if (mVIPList == null || mContactsEditor == null || mSave == null || mContactsButton == null
                || mSharedPreferences == null)
            return;
        mContactsEditor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dropdown rows use simple_dropdown_item_1line, so the clicked view is a TextView
                // holding the "name  number" string that findContact matches against mNonVIPs; the
                // field is cleared whether or not a match is found.
                TextView textViewInList = (TextView) view;
                String selected = textViewInList.getText().toString();
                VIPListAdapterHelper.ContactInfo ci = findContact(selected);
                if (ci != null) {
                    addVIP(ci);
                }
                mContactsEditor.setText("");
            }
        });
        mContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VIPEditorActivity.this, MultiContactsActivity.class);
                // Request code 1 is not checked in onActivityResult; any return from the picker
                // triggers a reload.
                startActivityForResult(intent, 1);
            }
        });
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores first because updateVIPList reads the numbers back from the same
                // preferences rather than from mVIPs.
                VIPListAdapterHelper.storeContactsInfo(mSharedPreferences, mVIPs);

                //write the new selected contact list into the situation descriptors and send them to the AwareHubService
                updateAllSituations();
            }
        });
        // notifyForDescendants is true, so changes to individual contact rows under this URI also
        // reach the observer.
        mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContentObserver);
        retrieveLatestContactsAndVIPs();
        // Created on the UI thread, so it is bound to the main looper and the reloads it triggers
        // touch views on that thread.
        mMainThreadHandler = new Handler(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, including a cancelled picker; the in-progress flag drops it if a
        // load is already running.
        retrieveLatestContactsAndVIPs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy");
        // Dismisses a dialog that is still showing from an unfinished load, so that it does not
        // outlive the activity's window.
        dismissProgressDialog();
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    protected void onStart() {
        bindService();
        super.onStart();

    }

    @Override
    protected void onStop() {
        // Unbound even after a disconnect cleared mAwareHubService: the binding made in onStart
        // stays until it is unbound.
        unbindService(mConnection);
        super.onStop();
    }

    private void bindService() {

        Log.i(TAG, "start to bind service in bindService()");

        Intent intent = new Intent("com.intel.awareness.AwareHub.Service.IAwareHubService");
        // BIND_AUTO_CREATE starts the service if needed; mConnection receives the binder
        // asynchronously, so mAwareHubService is still null right after this call.
        bindService(intent, mConnection, BIND_AUTO_CREATE);

        Log.i(TAG, "end up binding service in bindService()");
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "start to get AwareHub service...");
            mAwareHubService = IAwareHubService.Stub.asInterface(service);
            if (mAwareHubService != null) {
                Log.i(TAG, "get AwareHub service successfully");
                // Each lookup makes its own remote getSituationDescriptors call, and all three run
                // only once per connection.
                mNoDisturbMeeting = getSpecificSituation("unique_key_no_disturb_while_meeting");
                if(mNoDisturbMeeting == null) {
                    Log.i(TAG, "Failed to find no disturb while meeting");
                }
                mNoDisturbSleeping = getSpecificSituation("unique_key_no_disturb_while_sleeping");
                if (mNoDisturbSleeping == null) {
                    Log.i(TAG, "Failed to find no disturb while sleeping");
                }
                mNoDisturbDriving = getSpecificSituation("unique_key_no_disturb_while_driving");
                if (mNoDisturbDriving == null) {
                    Log.i(TAG, "Failed to find no disturb while driving");
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "Aware Hub Service Disconnected");
            mAwareHubService = null;
            // Looked up again on the next connection; until then Save sends nothing.
            mNoDisturbMeeting = null;
            mNoDisturbSleeping = null;
            mNoDisturbDriving = null;
        }
    };

    /**
     * Scans every descriptor for a matching mUniqueNumber and returns the first one in key-set
     * order; it returns null on a RemoteException, a null map or no match.
     */
    private SituationDescriptor getSpecificSituation(String uniqueNumber) {
        Map<Integer, SituationDescriptor> allSituationDescriptorMap;
        try {
            allSituationDescriptorMap = mAwareHubService.getSituationDescriptors();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get all situation descriptors: ");
            e.printStackTrace();
            return null;
        }
        if (allSituationDescriptorMap != null) {
            Set set = allSituationDescriptorMap.keySet();
            Iterator it = set.iterator();
            while(it.hasNext()) {
                SituationDescriptor descriptor = allSituationDescriptorMap.get(it.next());
                if(descriptor.mUniqueNumber.equals(uniqueNumber))
                    return descriptor;
            }
        }

        Log.i(TAG, "Not found situation with unique number: " + uniqueNumber);
        return null;
    }

    /**
     * Writes each element at its own index; a JSONException is logged and that element skipped,
     * and the loop continues.
     */
    private static JSONArray castArrayListToJSONArray(ArrayList<String> arrayList) {
        JSONArray retObj = new JSONArray();
        for (int i = 0; i < arrayList.size(); i++) {
            try {
                retObj.put(i, arrayList.get(i));
            } catch (JSONException e) {
                Log.e(TAG, "failed cast ArrayList to JSONArray");
                e.printStackTrace();
            }
        }
        return retObj;
    }

    /**
     * A RemoteException is only logged, so Save gives the user no sign that the update failed.
     */
    private void updateSituation(SituationDescriptor sd, String hubKey) {
        try {
            mAwareHubService.setSituationDescriptorWithKey(sd, hubKey);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to update situation");
            e.printStackTrace();
        }
    }

    /**
     * Finds the first state named "Phone State Plug-in", parses its mParam as a JSON object and
     * sets key-selected-numbers while keeping the other keys; for example, {"a":1} with stored
     * numbers 555 and 666 becomes {"a":1,"key-selected-numbers":["555","666"]}. The descriptor is
     * changed in place, so the cached field keeps the new parameter. When no such state exists,
     * nothing is sent.
     */
    private void updateVIPList(SituationDescriptor sd) {
        if (sd != null) {
            InstanceDescriptor phoneState = null;
            for (InstanceDescriptor isd : sd.getStates()) {
                if (isd.mName.equals("Phone State Plug-in")) {
                    phoneState = isd;
                    break;
                }
            }
            if (phoneState != null) {
                try {
                    JSONObject jsonObject = new JSONObject(phoneState.mParam);
                    jsonObject.put("key-selected-numbers", castArrayListToJSONArray(VIPListAdapterHelper
                            .getVIPListNumbers(mSharedPreferences)));
                    phoneState.mParam = jsonObject.toString();
                    Log.d(TAG, "phone state parameter updated to " + phoneState.mParam);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to update phone state parameter " + e.getMessage());
                    // Returns before sending, so a parameter that is not valid JSON leaves the
                    // service's copy unchanged.
                    return;
                }
                // Fetches the hub key anew for each situation, which is one more remote call per
                // descriptor.
                updateSituation(sd, getAwareHubKey());
            }
        }
    }

    /**
     * The three updates are independent; a missing or failing situation does not stop the others.
     */
    protected void updateAllSituations() {
        updateVIPList(mNoDisturbMeeting);
        updateVIPList(mNoDisturbSleeping);
        updateVIPList(mNoDisturbDriving);
    }

    /**
     * Returns the mKey of whichever value the map's iteration yields first; on a null or empty
     * map, or a RemoteException, it returns STRING_ERROR, which updateSituation then sends as the
     * key.
     */
    public String getAwareHubKey(){
        String key = STRING_ERROR;
        try {
            Map<Integer, AwareHubKey> allAwareHubKeyMap = mAwareHubService.getKeys();
            if (allAwareHubKeyMap != null && allAwareHubKeyMap.size() > 0) {
                for (AwareHubKey awareHubKey : allAwareHubKeyMap.values()) {
                    return awareHubKey.mKey;
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get AwareHubKey: ");
            e.printStackTrace();
        }
        return key;
    }

    private void showProgressDialog() {
        // The null check stops a second dialog from stacking when loads overlap; the dialog is
        // indeterminate and cannot be cancelled.
        if (mProgress == null) {
            mProgress = ProgressDialog.show(this, null, "Loading contacts...", true, false);
        }
    }

    private void dismissProgressDialog() {

        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Routes the helper task's result callback into the activity so that the lists and adapter are
     * refreshed.
     */
    private class MyProcessContacts extends VIPListAdapterHelper.ProcessContacts {
        public MyProcessContacts(Context context) {
            super(context);
        }

        @Override
        protected void onResult(VIPListAdapterHelper.ProcessedContactsInfo result) {
            onLatestContactsAndVIPsProcessed(result);
        }
    }

    private void retrieveLatestContactsAndVIPs() {
        // Requests arriving during a running load are dropped, not queued, so a contact change
        // made meanwhile shows only on a later trigger.
        if (!mProcessContactInfoInProgress) {
            mProcessContactInfoInProgress = true;
            showProgressDialog();
            VIPListAdapterHelper.ProcessContacts task = new MyProcessContacts(mContext);
            task.execute(mSharedPreferences);
        } else {
            Log.i(TAG, "process contact info in progress, neglecting this request");
        }
    }

    private void onLatestContactsAndVIPsProcessed(VIPListAdapterHelper.ProcessedContactsInfo result) {

        dismissProgressDialog();

        // Replacing mVIPs discards any adds or removes made in the editor since the task started.
        mVIPs = result.mVIPs;
        mAllContacts = result.mAllContacts;
        mNonVIPs.clear();
        boolean isVIP;
        // Each contact is compared by sameAs with every VIP, and only contacts matching none go to
        // mNonVIPs; for example, contacts A, B and C with VIP B give non-VIPs A and C.
        for (VIPListAdapterHelper.ContactInfo ciAll : mAllContacts) {
            isVIP = false;
            for (VIPListAdapterHelper.ContactInfo ciVIP : mVIPs) {
                if (ciAll.sameAs(ciVIP)) {
                    isVIP = true;
                }
            }
            if (!isVIP) {
                mNonVIPs.add(ciAll);
            }
        }
        populateAutoCompleteData();
        // The adapter is created on the first result only; later results just notify it, since it
        // reads mVIPs directly.
        if (mVIPListAdapter == null) {
            mVIPListAdapter = new VIPListAdapter();
            mVIPList.setAdapter(mVIPListAdapter);
        }
        else {
            mVIPListAdapter.notifyDataSetChanged();
        }
        // Cleared last, so a reload requested while this result is applied is still dropped.
        mProcessContactInfoInProgress = false;
    }

    /**
     * vip comes from mNonVIPs through findContact, so remove() finds that element again.
     */
    private void addVIP(VIPListAdapterHelper.ContactInfo vip) {
        // Appends at the end, so the new VIP shows as the last row.
        mVIPs.add(vip);
        mNonVIPs.remove(vip);
        populateAutoCompleteData();
        if (mVIPListAdapter != null)
            mVIPListAdapter.notifyDataSetChanged();
    }

    private void removeVIP(VIPListAdapterHelper.ContactInfo vip) {
        // vip comes from mVIPs.get(position), so remove finds that same element; it goes back at
        // the end of mNonVIPs, which moves it to the end of the dropdown.
        mVIPs.remove(vip);
        mNonVIPs.add(vip);
        populateAutoCompleteData();
        if (mVIPListAdapter != null)
            mVIPListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a new adapter each time instead of changing the old one; dropdown order follows
     * mNonVIPs.
     */
    private void populateAutoCompleteData() {
        mAutoCompleteData.clear();
        for (VIPListAdapterHelper.ContactInfo ci : mNonVIPs) {
            mAutoCompleteData.add(ci.mName + SEPARATOR + ci.mNumber);
        }
        mAutoCompleteAdapter = new ArrayAdapter<String>(mContext,
            android.R.layout.simple_dropdown_item_1line, mAutoCompleteData);
        mContactsEditor.setAdapter(mAutoCompleteAdapter);
    }


    /**
     * Returns the first non-VIP whose joined string matches, or null when none does, for example
     * if two contacts share both name and number.
     */
    private VIPListAdapterHelper.ContactInfo findContact(String autoString) {
        VIPListAdapterHelper.ContactInfo ret = null;
        for (VIPListAdapterHelper.ContactInfo ci : mNonVIPs) {
            if (autoString.equals(ci.mName + SEPARATOR + ci.mNumber)) {
                ret = ci;
                break;
            }
        }
        return ret;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.i(TAG, "handle Message");
        retrieveLatestContactsAndVIPs();
        return true;
    }

    private class MyContentObserver extends ContentObserver {

        public MyContentObserver() {
            // With no Handler, onChange is delivered on a binder thread, which is why it forwards
            // work through mMainThreadHandler.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.i(TAG, "Contact changed");
            // The what value 0 carries no meaning; handleMessage ignores it.
            mMainThreadHandler.sendEmptyMessage(0);
        }
    }


}
