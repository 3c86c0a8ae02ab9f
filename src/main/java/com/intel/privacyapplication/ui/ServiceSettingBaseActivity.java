/*
 * Shows one service's settings page: an access switch, the apps registered for the service, and a
 * list of editable parameters. onCreate looks up the service by the identifier extra and
 * subscribes to PreferenceContextReader. onStart fills the header, adds the two list fragments and
 * arms the switch. Parameter edits go through single, multi and seek dialogs into one static JSON
 * string, which the list adapter reads for display and the refresh button writes back through
 * SettingEngine. Toggling the switch runs ModifyAccessTask off the UI thread, then updates the
 * ServiceInfo and the app list adapter. The static fields are shared by every instance of this
 * page, so a second open page overwrites the first's parameters and adapter.
 */
package com.intel.privacyapplication.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.awareness.AwareHub.R;
import com.intel.privacyapplication.DumpContextProvider.AppInformationReader;
import com.intel.privacyapplication.DumpContextProvider.MultiSelectForm;
import com.intel.privacyapplication.DumpContextProvider.PreferenceContextReader;
import com.intel.privacyapplication.DumpContextProvider.SeekSelectForm;
import com.intel.privacyapplication.DumpContextProvider.ServiceInfo;
import com.intel.privacyapplication.DumpContextProvider.SettingParamForm;
import com.intel.privacyapplication.DumpContextProvider.SingleSelectForm;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;
import com.intel.privacyapplication.settingwrapper.SettingEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so that any change published by the PreferenceContextReader singleton closes
 * this page instead of leaving stale values on screen.
 */
public class ServiceSettingBaseActivity extends Activity implements Observer {
    /**
     * Set by SettingParamFragment.onStart and null before that. Each dialog calls
     * notifyDataSetChanged on it after an edit so the value column re-reads sParamsJSONValue.
     */
    private static MyListAdapter sParamListAdapter; // for this activity
    /**
     * Working copy of the service's parameters as JSON object text, loaded in showParamListFrame.
     * Dialogs parse it, change one key and reserialize it. It reaches SettingEngine only when the
     * refresh button is pressed.
     */
    private static String sParamsJSONValue;
    private static final String STRING_IDENTIFIER = "identifier";
    /**
     * Appended to the display name for the action bar title, so a display name "X" gives "X
     * Management".
     */
    private static final String STRING_MANAGEMENT = " Management";
    private static final String TAG = "AWARE_PRIVACY";
    /**
     * Read from the launching intent. It is the key for lookups in PreferenceContextReader,
     * AppInformationReader, SettingEngine and the policy manager.
     */
    private String mIdentifier;
    private AppListAdapter mAppAdapter;
    /**
     * Copy of the service's access flag. AppListFragment reads it when building the adapter, and
     * ModifyAccessTask refreshes it after a change.
     */
    private boolean mServiceAccess;
    /**
     * Never null after onCreate, because an empty ServiceInfo replaces a failed lookup.
     */
    private ServiceInfo mSI;
    private Switch mCsOnOff;
    private Context mContext;

    private AppInformationReader mAppReader;
    private SettingEngine mSE;

    @Override
    public void update(Observable observable, Object data) {
        Toast.makeText(mContext, "services data has been updated",
                Toast.LENGTH_SHORT).show();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        new Intent(this, PrivacyActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ps_service_setting_base_activity);

        mIdentifier = getIntent().getStringExtra(STRING_IDENTIFIER);
        mContext = this;

        // getService may give null for an unknown identifier. In that case mServiceAccess keeps
        // its default false, and the empty ServiceInfo supplies the texts and params for onStart.
        mSI = (PreferenceContextReader.getInstance()).getService(mIdentifier);

        if (mSI != null) {
            mServiceAccess = mSI.isAccess();
        }
        else {
            // TODO: in this case, trace some error message
            mSI = new ServiceInfo();
            Log.e(TAG, "error, occured, so create a fake");
        }

        // Fetched once here and used in onStart by showParamListFrame and by the access task. The
        // observer registration that follows is undone in onDestroy.
        mSE = AwarePrivacyApp.getInstance().getSettingEngine();
        mAppReader = AppInformationReader.getInstance();
        (PreferenceContextReader.getInstance()).addObserver(this);
        Log.d(TAG, "Seting page for " + mIdentifier);
        // TODO: for a management Item without any application access to its data, hide it ?!

    }

    /**
     * Removing the observer before the page is destroyed stops a later reader notification from
     * reaching update on a finished activity.
     */
    @Override
    protected void onDestroy() {
        (PreferenceContextReader.getInstance()).deleteObserver(this);
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */

    @Override
    protected void onStart() {
        super.onStart();
        // The title uses the display name from mSI, which is set in onCreate, so onStart must run
        // after it.
        String title = mSI.getDisplayName() + STRING_MANAGEMENT;
        ActionBar actionBar = getActionBar();
        TextView nameView = (TextView) findViewById(R.id.ps_setting_service_name);
        TextView descView = (TextView) findViewById(R.id.ps_setting_service_desc);
        mCsOnOff = (Switch) findViewById(R.id.ps_setting_switch);

        // if NULL, return immediately
        if (actionBar == null || nameView == null || descView == null ||
            mCsOnOff == null) {
            // If any of these views is missing, nothing is bound, no fragment is added and the
            // switch gets no listener.
            return;
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
        nameView.setText(mSI.getDisplayName());
        descView.setText(mSI.getSettingDesc());
        // The checked state is set before the listener is attached below, so showing the stored
        // value does not start a ModifyAccessTask.
        mCsOnOff.setChecked(mServiceAccess);

        // onStart runs each time the page becomes visible again, so both fragments are replaced
        // and new back stack entries are added on every return.
        showAppListFrame();
        showParamListFrame();

        mCsOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Should not update. because updating asynchronously
                buttonView.setClickable(false);
                // The switch stays unclickable until ModifyAccessTask.onPostExecute re-enables it,
                // so only one access change is in flight at a time. The state travels as the
                // string "true" or "false".
                new ModifyAccessTask().execute(Boolean.toString(isChecked));
            }

        });
    }

    /**
     * The app fragment is added only when at least one app is registered for the identifier.
     * Otherwise the frame stays empty and mAppAdapter stays null, which ModifyAccessTask checks
     * before using it.
     */
    private void showAppListFrame() {
        List<CustomApplicationInfo> applist = mAppReader.getRegisteredAppList(mIdentifier);
        if (applist != null && applist.size() > 0) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment appFragment = new AppListFragment();
                ft.replace(R.id.ps_applist_frame, appFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }

    /**
     * The parameters are fetched by identifier and service version only when the service declares
     * at least one parameter. Otherwise sParamsJSONValue keeps whatever an earlier page left in
     * it.
     */
    private void showParamListFrame() {
        Log.i(TAG, "showParamListFrame");
        List<SettingParamForm> spfList = mSI.getParams();
        if (spfList != null && spfList.size() > 0) {
            sParamsJSONValue = mSE.getParams(mIdentifier, mSI.getVersion());
            Log.i(TAG, "showParamListFrame -- has params to set");
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {

                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment settingFragment = new SettingParamFragment();
                ft.replace(R.id.ps_param_setting_frame, settingFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ps_mymenu, menu);
        return true;
    }

    /**
     * The action bar Up arrow leaves the page the same way as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Parses the working JSON, sets one key and stores the reserialized text. For example, {"a":1}
     * with key "a" and value 3 becomes {"a":3}. If the text does not parse, the string is left as
     * it was and the edit is dropped, with only a log line.
     */
    @SuppressWarnings("boxing")
    private static void updateParamString(String key, Object value) {
        try {
            JSONObject jvalue = new JSONObject(sParamsJSONValue);
            jvalue.put(key, value);
            sParamsJSONValue = jvalue.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "error in updatting data");
        }
    }

    /* **************************************************
     * Seek dialog
     */

    public class SeekDialog extends Dialog implements android.view.View.OnClickListener,
            SeekBar.OnSeekBarChangeListener {
        /**
         * Built from the layout in dialogshow and null until then. onProgressChanged checks
         * mTextView before writing to it.
         */
        private TextView mTextView;
        private Button mCancelButton;
        private Button mOKButton;
        private SeekBar mSeekbar;
        private SeekSelectForm mSSF;


        public SeekDialog(Context context, SettingParamForm spf) {
            super(context);
            // The cast throws ClassCastException if the caller passes a form that is not a seek
            // form. MyListAdapter only routes "seek selection" items here.
            mSSF = (SeekSelectForm) spf;
        }

        @Override
        public void onClick(View v) {
            // Cancel closes the dialog without touching the JSON. OK converts the bar position to
            // the stored value through the form, writes it under the form's name, refreshes the
            // list and closes.
            switch (v.getId()) {
                case R.id.ps_seek_cancel: {
                    Log.d(TAG, "seek cancel");
                    super.cancel();
                    break;
                }

                case R.id.ps_seek_ok: {
                    Log.d(TAG, "seek ok");

                    String key = mSSF.getName();
                    Object value = mSSF.getValue(mSeekbar.getProgress());
                    updateParamString(key, value);

                    sParamListAdapter.notifyDataSetChanged();
                    Log.d(TAG, sParamsJSONValue);
                    super.cancel();
                    break;
                }

                default:
                    Log.e(TAG, "don't know view");
                    break;
            }
        }

        /**
         * Used in place of show(). It inflates the layout, positions the bar from the stored
         * value, and only then shows the dialog. If a view is missing, the dialog is never shown.
         */
        public void dialogshow() {

            setContentView(R.layout.ps_seek_dialog);
            setTitle(mSSF.getTitle());

            mTextView = (TextView) findViewById(R.id.ps_seek_value);
            mCancelButton = (Button) findViewById(R.id.ps_seek_cancel);
            mOKButton = (Button) findViewById(R.id.ps_seek_ok);
            mSeekbar = (SeekBar) findViewById(R.id.ps_param_seekbar);

            // if NULL, return immediately
            if (mTextView == null || mCancelButton == null || mOKButton == null || mSeekbar == null) {
                return;
            }

            int progress = getSeekProgress();

            // The label is set by hand because the listener is attached only after setProgress, so
            // the initial position never triggers onProgressChanged.
            mTextView.setText(mSSF.getDisplayValue(mSSF.getValue(progress)));

            mOKButton.setOnClickListener(this);
            mCancelButton.setOnClickListener(this);

            // The max is set before the progress because SeekBar clamps progress to its current
            // max, which would otherwise cut off positions above the default range.
            mSeekbar.setMax(mSSF.getMax());
            mSeekbar.setProgress(getSeekProgress());
            mSeekbar.setOnSeekBarChangeListener(this);

            show();
        }

        /**
         * Reads the stored int under the form's name and lets the form map it to a bar position.
         * If the key is missing or not an int, the JSONException leaves the bar at 0.
         */
        private int getSeekProgress() {
            int progress = 0;
            try {
                JSONObject jvalue = new JSONObject(sParamsJSONValue);
                progress = mSSF.getProgressValue(jvalue.getInt(mSSF.getName()));
            }
            catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "error in get stored data");
            }
            return progress;
        }

        @SuppressWarnings("boxing")
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(TAG, "seek bar");

            int dataValue;
            int progressValue = mSeekbar.getProgress();
            dataValue = (Integer) mSSF.getValue(progressValue);
            if (mTextView == null)
                return;
            mTextView.setText(mSSF.getDisplayValue(dataValue));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * The form's title doubles as the fragment tag. This dialog, like the multi dialog, gets its
     * form through a static set in newInstance.
     */
    private void showDialog(SettingParamForm settingParamForm) {
        DialogFragment singleDialogFragment = MyAlertDialogFragment.newInstance(settingParamForm);
        singleDialogFragment.show(getFragmentManager(), settingParamForm.getTitle());
    }

    /**
     * Shown as a plain Dialog, not a fragment, so it is not restored if the activity is recreated.
     */
    private void showSeekDialog(SettingParamForm settingParamForm) {
        SeekDialog dialog = new SeekDialog(this, settingParamForm);
        dialog.dialogshow();
    }

    /**
     * The cast requires a multi selection form; the adapter only routes "multi selection" items
     * here.
     */
    private void showMultiDialog(SettingParamForm settingParamForm) {
        MultiSelectForm mpf = (MultiSelectForm) settingParamForm;

        MultiDialogFragment multiDialogFragment = MultiDialogFragment.newInstance(mpf);
        multiDialogFragment.show(getFragmentManager(), mpf.getTitle());
    }

    /**
     * Single selection
     */
    public static class MyAlertDialogFragment extends DialogFragment {
        /**
         * Shared by all instances. newInstance must set it before the dialog is shown, since
         * onCreateDialog and the click handler read it.
         */
        private static SingleSelectForm sSPF;

        @SuppressWarnings("boxing")
        private int getCheckedItem() {
            int ci;
            try {
                JSONObject jvalue = new JSONObject(sParamsJSONValue);
                ci = sSPF.getCheckedValue(jvalue.getInt(sSPF.getName()));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "error in get stored data");
                return 0;
            }
            Log.d(TAG, "checkedItem value is ...." + ci);
            return ci;
        }

        public static MyAlertDialogFragment newInstance(SettingParamForm spf) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            sSPF = (SingleSelectForm) spf;

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            CharSequence[] cs = sSPF.getCharSequenceItem();

            // Create a select dialog builder
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sSPF.getTitle())
                            .setSingleChoiceItems(cs, getCheckedItem(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Choosing an item applies it at once and closes the
                                            // dialog; there is no OK step.
                                            doDialogItemClick(which);
                                            dialog.cancel();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

            return builder.create();
        }

        /**
         * The form turns the list index back into the int that is stored under its name. The list
         * is then redrawn from the updated JSON.
         */
        private void doDialogItemClick(int which) {
            String key = sSPF.getName();
            @SuppressWarnings("boxing")
            int value = sSPF.getValue(which);

            updateParamString(key, value);
            Log.e(TAG, "after update paramString is ...." + sParamsJSONValue);
            sParamListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Multi selection
     */
    public static class MultiDialogFragment extends DialogFragment {
        private static MultiSelectForm sMPF;
        /**
         * Built in newInstance from the stored value. The multi-choice listener changes it in
         * place, and the OK handler reads it to compute the new value.
         */
        private static boolean[] sMultiCheckedItem;

        public static MultiDialogFragment newInstance(SettingParamForm mpf) {
            MultiDialogFragment frag = new MultiDialogFragment();
            sMPF = (MultiSelectForm) mpf;
            // Must follow the assignment of sMPF, because getMultiCheckedItem reads the form's
            // items and name.
            sMultiCheckedItem = getMultiCheckedItem();

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(sMPF.getTitle())
                    .setMultiChoiceItems(sMPF.getCharSequenceItem(),
                            sMultiCheckedItem,
                            mOnMultiChoiceClickListener)
                    .setPositiveButton(android.R.string.ok,
                            mOnClickListenerOK)
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
        }

        /**
         * Starts as an all-false array with one entry per item. That default is kept when the
         * stored value is missing or not an int; otherwise the form decodes the stored int into
         * the flags.
         */
        private static boolean[] getMultiCheckedItem() {
            boolean[] mci = new boolean[sMPF.getItem().size()];
            try {
                JSONObject jvalue = new JSONObject(sParamsJSONValue);
                mci = sMPF.getCheckedValue(jvalue.getInt(sMPF.getName()));
            }
            catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "error in get stored data");
            }
            return mci;
        }

        private DialogInterface.OnClickListener mOnClickListenerOK =
                new DialogInterface.OnClickListener() {
                    @SuppressWarnings("boxing")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String key = sMPF.getName();
                        // The form folds all checked flags into the single int stored under its
                        // name.
                        int value = sMPF.getValue(sMultiCheckedItem);
                        updateParamString(key, value);
                        Log.e(TAG, "after Multi update paramString is ...." + sParamsJSONValue);
                        sParamListAdapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                };
        private DialogInterface.OnMultiChoiceClickListener mOnMultiChoiceClickListener =
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                            boolean isChecked) {
                        // Toggles write straight into the shared array. Cancel leaves the JSON
                        // unchanged, and the array is rebuilt from the stored value on the next
                        // newInstance.
                        sMultiCheckedItem[which] = isChecked;
                    }
                };
    }

    /**
     * Changes the service access in the background.
     */
    private class ModifyAccessTask extends AsyncTask<String, Void, String> {

        /**
         * Runs on a background thread, so the policy manager request does not block the UI.
         * params[0] is the switch state as text and is passed back to onPostExecute as the result.
         */
        @Override
        protected String doInBackground(String... params) {
            Log.e(TAG, "doInBackground");
            String isChecked;
            if (params == null) {
                // TODO: in this case, trace some error message or take some action
                Log.e(TAG, "unKnow error, params is null!!");
                isChecked = "true";
            }
            else {
                isChecked = params[0];
                (AwarePrivacyApp.getInstance().getPolicyManager())
                        .modifyAccessRequest(mIdentifier, null, Boolean.parseBoolean(isChecked));
            }
            return isChecked;
        }

        /**
         * Runs on the UI thread with the state passed to the task. It updates the ServiceInfo, the
         * cached flag and the app list, then makes the switch clickable again.
         */
        @Override
        protected void onPostExecute(String result) {
            boolean isChecked = Boolean.parseBoolean(result);
            mSI.setAccess(isChecked);
            mServiceAccess = mSI.isAccess();
            if (mAppAdapter != null) {
                mAppAdapter.setServiceAccess(isChecked);
                mAppAdapter.notifyDataSetChanged();
            }
            if (mCsOnOff != null) {
                mCsOnOff.setClickable(true);
            }
        }
    }

    /**
     * Caches one row's child views in the row's tag, so recycled rows skip the findViewById calls.
     */
    private static final class ParamItemHolder {
        TextView title;
        TextView value;
        ImageView more;
    }

    /**
     * An inner class so that getView can open the page's dialogs and getDisplayValue can fall back
     * to mSI. A null list is treated as empty.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<SettingParamForm> mParamList;

        public MyListAdapter(Activity activity, List<SettingParamForm> paramList) {
            if (paramList == null) {
                mParamList = new ArrayList<>();
            }
            else {
                mParamList = paramList;
            }
            mInflater = activity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return mParamList.size();
        }

        @Override
        public Object getItem(int position) {
            return mParamList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ParamItemHolder piHolder;
            if (convertView == null) {
                /* make a new view to hold one parameter item in list */
                convertView = mInflater.inflate(R.layout.ps_service_setting_item, parent, false);

                // make a new ViewHolder
                piHolder = new ParamItemHolder();
                piHolder.title = (TextView) convertView.findViewById(R.id.ps_setting_param_title);
                piHolder.value = (TextView) convertView.findViewById(R.id.ps_setting_param_value);
                piHolder.more = (ImageView) convertView.findViewById(R.id.ps_setting_param_more);

                // if NULL, return immediately
                if (piHolder.title == null || piHolder.value == null || piHolder.more == null) {
                    // A row with a missing child view is returned unbound and without a tag.
                    return convertView;
                }
                convertView.setTag(piHolder);
            } else {
                // view already defined, retrieve view holder
                piHolder = (ParamItemHolder) convertView.getTag();
            }

            // Bind data to view holder, then bind view holder to view
            final SettingParamForm spf = (SettingParamForm) getItem(position);
            piHolder.title.setText(spf.getTitle());
            // The shown value comes from the working JSON, not from the form, so it reflects
            // unsaved dialog edits.
            String value = getDisplayValue(spf.getName(), spf);
            piHolder.value.setText(value);

            /* for dialog use */
            final String type = spf.getType();

            piHolder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type.equals("single selection")) {
                        showDialog(spf); // 1, for single selection type
                    }
                    else if (type.equals("multi selection")) {
                        showMultiDialog(spf); // 2, for multi selection type
                    }
                    else if (type.equals("seek selection")) {
                        showSeekDialog(spf); // 3, for seek selection type
                    }
                    else {
                        Log.e(TAG, "can't recognize parameters type");
                    }
                }
            });
            return convertView;
        }

        /**
         * Asks the form to format the raw JSON value stored under the key. If the key is absent or
         * the text does not parse, the row shows the service's setting description instead.
         */
        private String getDisplayValue(String key, SettingParamForm spf) {
            Log.e(TAG, "show displayValue");

            String dv;
            try {
                JSONObject jvalue = new JSONObject(sParamsJSONValue);
                dv = spf.getDisplayValue(jvalue.get(key));
            } catch (JSONException e1) {
                e1.printStackTrace();
                Log.e(TAG, "error in get stored data");
                dv = mSI.getSettingDesc();
            }
            return dv;
        }
    } // end of MyListAdapter

    /**
     * Holds the parameter list and the refresh button. The list and button are looked up through
     * the activity, since they belong to this fragment's inflated layout.
     */
    public static class SettingParamFragment extends Fragment {
        public SettingParamFragment() {
            Log.d(TAG, "AppListFragment()");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.ps_param_setting_frame, container, false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            // The page's findViewById finds the list only once this fragment's view is attached,
            // which is the case by onStart.
            final ServiceSettingBaseActivity page = (ServiceSettingBaseActivity) getActivity();
            ListView lv = (ListView) page.findViewById(R.id.ps_setting_param_list);
            Button bt = (Button) page.findViewById(R.id.ps_setting_param_refresh);

            // if NULL, return immediately
            if (lv == null || bt == null) {
                return;
            }

            // The adapter needs an enclosing page because it is an inner class. It is kept in the
            // static field so the static dialog fragments can refresh it.
            sParamListAdapter = page.new MyListAdapter(page, page.mSI.getParams());
            lv.setAdapter(sParamListAdapter);

            // set sync button & listener
            bt.setBackgroundResource(R.drawable.ps_setting_sync);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the working JSON, including unsaved dialog edits, with the service
                    // version. The toast appears only when the engine reports success.
                    boolean ret = page.mSE.storeParams(
                            page.mIdentifier, sParamsJSONValue, page.mSI.getVersion());
                    if (ret == true) {
                        Toast.makeText(page.mContext, "Parameters have been updated",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    } // end of SettingParamFragment

    /**
     * The adapter is built in onCreate from the page's identifier and access flag, and attached in
     * onStart once the list view is in the hierarchy.
     */
    public static class AppListFragment extends Fragment {
        public AppListFragment() {
            Log.d(TAG, "AppListFragment()");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.ps_application_list_frame, container, false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            ServiceSettingBaseActivity page = (ServiceSettingBaseActivity) getActivity();
            // The result is stored on the page so ModifyAccessTask can push later access changes
            // into it.
            page.mAppAdapter = new AppListAdapter(page, R.layout.ps_list_item_setting_application,
                    page.mServiceAccess, page.mIdentifier);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            ServiceSettingBaseActivity page = (ServiceSettingBaseActivity) getActivity();
            // If the list view is missing, the adapter is built but never attached.
            ListView applist = (ListView) page.findViewById(R.id.ps_setting_app_list);
            if (applist != null) {
                applist.setAdapter(page.mAppAdapter);
            }
        }
    } // end of AppListFragment
} // end of ServiceSettingBaseActivity
