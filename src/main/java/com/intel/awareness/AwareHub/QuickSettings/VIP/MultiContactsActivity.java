/*
 * Shows every contact in a multiple-choice list and lets the user tick which ones are VIPs, saving
 * the ticked set to shared preferences when Done is pressed. Loading is handed to a
 * VIPListAdapterHelper.ProcessContacts task whose onResult feeds onLatestContactsAndVIPsProcessed,
 * which fills the list and attaches the adapter. A content observer on the contacts provider posts
 * a handler message that triggers the same reload. The adapter and the checkbox listeners share
 * mAllContacts and mVIPs: rows read both, and clicks edit mVIPs in place.
 */
package com.intel.awareness.AwareHub.QuickSettings.VIP;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.awareness.AwareHub.R;

import java.util.ArrayList;

public class MultiContactsActivity extends ListActivity implements
        Handler.Callback {

    public static final String INTENT_KEY_OMITTED_NUMBERS = "intent-key-omitted-numbers";
    public static final String INTENT_CONTACTS_NUMBERS = "intent-contacts-numbers";
    public static final String INTENT_CONTACTS_NAMES = "intent-contacts-names";
    public static final String INTENT_CONTACTS_DUPLICATED_NAMES = "intent-contacts-duplicated-names";

    private static final String TAG = "MultiContactsActivity";

    private Context mContext;

    private ProgressDialog mProgress;
    private Button mDoneButton;
    private Button mCancelButton;
    private ChooseVIPListAdapter mListAdapter;
    private ListView mListView;

    /**
     * Every contact row the list shows; the adapter's count is its size, and each finished load
     * replaces it wholesale.
     */
    private ArrayList<VIPListAdapterHelper.ContactInfo> mAllContacts;

    /**
     * The ticked contacts, matched by sameAs rather than identity; taken from storage on the first
     * load, then edited by checkbox clicks and written out by Done.
     */
    private ArrayList<VIPListAdapterHelper.ContactInfo> mVIPs;

    /**
     * Set while a load task is running so overlapping reload requests are refused.
     */
    private boolean mProcessContactInfoInProgress = false;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private MyContentObserver mContentObserver = new MyContentObserver();

    /**
     * Built with this as callback, so its messages reach handleMessage on the thread that ran
     * onCreate.
     */
    private Handler mMainThreadHandler;

    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mAllContacts = new ArrayList<VIPListAdapterHelper.ContactInfo>();
        mVIPs = new ArrayList<VIPListAdapterHelper.ContactInfo>();
        mMainThreadHandler = new Handler(this);

        // The load task receives these preferences, so the stored VIPs are read from and written
        // to this same file.
        mSharedPreferences = getSharedPreferences(
                "preferences-vip-list-file-name",
                Context.MODE_PRIVATE);

        setContentView(R.layout.vip_contacts_list);
        mListView = getListView();
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mDoneButton = (Button) this.findViewById(R.id.contacts_select_done_button);
        mCancelButton = (Button) this.findViewById(R.id.contacts_cancel_button);

        if (mDoneButton != null) {
            mDoneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stores the whole current mVIPs, then closes; the Cancel path never stores,
                    // so its ticks are dropped.
                    VIPListAdapterHelper.storeContactsInfo(mSharedPreferences, mVIPs);
                    finish();
                }
            });
        }

        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Descendant notification is on, so a change under any contact URI reaches onChange.
        mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                mContentObserver);

        // The adapter is attached only when this first load finishes, so the list stays empty
        // until then.
        retrieveLatestContactsAndVIPs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        dismissProgressDialog();
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    private void retrieveLatestContactsAndVIPs() {
        // A request while a load is running is logged and dropped, not queued.
        if (!mProcessContactInfoInProgress) {
            mProcessContactInfoInProgress = true;
            showProgressDialog();
            VIPListAdapterHelper.ProcessContacts task = new MyProcessContacts(mContext);
            task.execute(mSharedPreferences);
        } else {
            Log.i(TAG, "process contact info in progress, neglecting this request");
        }
    }

    private void showProgressDialog() {
        // The null check keeps a single dialog; dismissProgressDialog nulls the field so the next
        // load can show a fresh one, indeterminate and not cancelable.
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

    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    private void onLatestContactsAndVIPsProcessed(
            VIPListAdapterHelper.ProcessedContactsInfo result) {
        dismissProgressDialog();

        // Clearing the flag lets the next contact-change message start another load.
        mProcessContactInfoInProgress = false;

        // The contacts are replaced with the loaded result. The stored VIPs are taken from the
        // first result only, so boxes ticked since are kept when a reload finishes.
        mAllContacts = result.mAllContacts;

        // Only the first result creates the adapter and takes the stored VIPs; later results just
        // refresh the rows from the new mAllContacts.
        if (mListAdapter == null) {
            mVIPs = result.mVIPs;
            mListAdapter = new ChooseVIPListAdapter();
            mListView.setAdapter(mListAdapter);
        } else {
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The message content is ignored: any message means the contacts changed, and returning
        // true marks it handled.
        retrieveLatestContactsAndVIPs();

        return true;
    }

    /**
     * Routes the task's result back into this activity's instance state.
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

    private class ChooseVIPListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAllContacts.size();
        }

        /**
         * Rows are built from mAllContacts by position inside getView, so no item object or id is
         * looked up here.
         */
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
            ViewHolder viewHolder;
            // A fresh row gets its child views looked up once and cached in a ViewHolder tag; a
            // recycled row reuses that tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.vip_list_item_choose_vip, parent, false);
                if (convertView != null) {
                    viewHolder.mNameTextView = (TextView) convertView
                            .findViewById(R.id.aware_vip_list_item_choose_vip_name);
                    viewHolder.mNumberTextView = (TextView) convertView
                            .findViewById(R.id.aware_vip_list_item_choose_vip_number);
                    viewHolder.mCheckBox = (CheckBox) convertView
                            .findViewById(R.id.aware_vip_list_item_choose_vip_check);
                    convertView.setTag(viewHolder);
                }
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Final so the click listener below captures the contact bound to this row.
            final VIPListAdapterHelper.ContactInfo ci = mAllContacts.get(position);

            if (viewHolder.mNameTextView != null
                    && viewHolder.mNumberTextView != null
                    && ci != null) {
                viewHolder.mNameTextView.setText(ci.mName);
                viewHolder.mNumberTextView.setText(ci.mNumber);
            }

            if (viewHolder.mCheckBox != null && ci != null) {
                // The box state is recomputed from mVIPs on every bind, since a recycled row still
                // shows the previous contact's tick.
                if (indexOfVIP(ci) != -1) {
                    viewHolder.mCheckBox.setChecked(true);
                } else {
                    viewHolder.mCheckBox.setChecked(false);
                }

                // A new listener replaces the old one on each bind, so a recycled box acts on the
                // contact it now shows.
                viewHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // indexOfVIP runs at click time, after the box has toggled, so the index
                        // matches mVIPs as it is now.
                        int position = indexOfVIP(ci);
                        CheckBox cb = (CheckBox) v;
                        // An unticked box removes the contact at its found index; a ticked one
                        // appends it to mVIPs.
                        if (!cb.isChecked()) {
                            mVIPs.remove(position);
                        } else {
                            mVIPs.add(ci);
                        }
                    }
                });
            }
            return convertView;
        }

        class ViewHolder {
            public TextView mNameTextView;
            public TextView mNumberTextView;
            public CheckBox mCheckBox;
        }
    }

    private class MyContentObserver extends ContentObserver {

        public MyContentObserver() {
            // With no handler, onChange runs on whatever thread delivers the notification, hence
            // the hop through mMainThreadHandler.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.i(TAG, "Contact changed");
            mMainThreadHandler.sendEmptyMessage(0);
        }
    }

    // Returns the index of the contact in mVIPs, or -1 if it is not a VIP.
    private int indexOfVIP(VIPListAdapterHelper.ContactInfo ci) {
        // A linear scan by sameAs; with mVIPs [A, B, C] and ci matching B, it returns 1 after one
        // increment.
        int ret = 0;
        for (VIPListAdapterHelper.ContactInfo vip : mVIPs) {
            if (ci.sameAs(vip)) {
                return ret;
            }
            ++ret;
        }

        return -1;
    }
}
