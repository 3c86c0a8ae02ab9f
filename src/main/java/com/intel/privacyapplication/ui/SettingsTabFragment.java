/*
 * Shows each service from the shared PreferenceContextReader as an expandable list row with an
 * access switch, and lets the user change that access or open the service's detail screen. onStart
 * builds a GroupAdapter, which registers itself as an observer of the reader, and onStop
 * unregisters it, so reader changes refresh the list only while the fragment is started. Toggling
 * a switch updates the in-memory ServiceInfo at once and sends the new value to the policy manager
 * on a background ModifyAccessTask. Tapping a description row starts ServiceSettingBaseActivity
 * with the service identifier.
 */
package com.intel.privacyapplication.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.awareness.AwareHub.R;
import com.intel.privacyapplication.DumpContextProvider.PreferenceContextReader;
import com.intel.privacyapplication.DumpContextProvider.ServiceInfo;
import com.intel.privacyapplication.cdf.AwarePrivacyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SettingsTabFragment extends Fragment {

    private static final String TAG = "AWARE_PRIVACY";
    /**
     * Adapter built by the most recent onStart; onStop uses this reference to unregister it from
     * the reader.
     */
    private GroupAdapter mAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated unattached (false) because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.ps_setting_tab_frag_layout, container,
                false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mAdapter = new GroupAdapter();

        // The list is looked up in the activity's view hierarchy, not through getView(); if it is
        // missing, the adapter is still created and stays registered as an observer until onStop.
        ExpandableListView expandableListView = (ExpandableListView) getActivity().findViewById(R.id.explist);
        if ( expandableListView != null) {
            expandableListView.setAdapter(mAdapter);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The next start builds a new adapter, which registers itself again.
        PreferenceContextReader.getInstance().deleteObserver(mAdapter);
    }


    /**
     * Each group is one ServiceInfo, and each group has exactly one child, its setting
     * description; update() swaps in the reader's current list and redraws.
     */
    private class GroupAdapter extends BaseExpandableListAdapter implements Observer
    {
        /**
         * Intent extra key under which getChildView passes the service identifier to
         * ServiceSettingBaseActivity.
         */
        protected static final String STRING_IDENTIFIER = "identifier";

        /**
         * The field initializer runs before the constructor body, so the null check there sees the
         * reader's list; a null list becomes an empty one, giving zero groups.
         */
        private  List<ServiceInfo> mServicesList =
            PreferenceContextReader.getInstance().getServicesList();

        private static final String  STRING_MORE_DETAILS = "\n More details? click here!";

        /**
         * Switch most recently toggled; ModifyAccessTask.onPostExecute makes it clickable again.
         * It is one shared field, so with overlapping tasks only the last toggled switch is
         * referenced.
         */
        private Switch mSwitchButton;

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            Log.d(TAG, "finalize delete observer");
            PreferenceContextReader.getInstance().deleteObserver(GroupAdapter.this);
        }

        public GroupAdapter() {
            if ( mServicesList == null ) {
                Log.e(TAG, "none service need to be set");
                mServicesList = new ArrayList<ServiceInfo>();
            }
            PreferenceContextReader.getInstance().addObserver(GroupAdapter.this);
        }

        @Override
        public int getGroupCount() {
            return mServicesList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mServicesList.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are the positions themselves, e.g. the third service has id 2.
            return groupPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every service has exactly one child row, its description.
            return 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            ServiceInfo si = mServicesList.get(groupPosition);

            return si.getSettingDesc();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        private String getIdentifier( int groupPosition) {
            ServiceInfo si = mServicesList.get(groupPosition);

            return si.getIdentifier();

        }
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {

            ContextSourceHolder csHolder;

            // Holder pattern: a fresh row caches its two views in a ContextSourceHolder stored as
            // the view tag, and recycled rows read the holder back instead of calling
            // findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.ps_list_item_service, parent, false);
                csHolder = new ContextSourceHolder();
                csHolder.serviceName = (TextView) convertView
                        .findViewById(R.id.ps_service_desplayname);
                csHolder.onOff = (Switch) convertView
                        .findViewById(R.id.ps_service_switch);
                // If the layout lacks either view, the row is returned untagged and unfilled.
                if (csHolder.serviceName == null || csHolder.onOff == null) {
                    return convertView;
                }
                convertView.setTag(csHolder);
            } else {
                csHolder = (ContextSourceHolder) convertView.getTag();
            }

            final ServiceInfo si = (ServiceInfo) getGroup(groupPosition);
            if ( si != null ) {
                Log.d(TAG, si.getDisplayName());
                csHolder.serviceName.setText(si.getDisplayName());

                // Captured as final so the listener created for this binding sends this service's
                // identifier.
                final String identifier = si.getIdentifier();

                // detach the listener of a recycled view so setting the state does not trigger it
                csHolder.onOff.setOnCheckedChangeListener(null);
                csHolder.onOff.setChecked(si.isAccess());
                csHolder.onOff
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                // Clicks are blocked while the request is started, restored at the
                                // end of this handler, and restored again in onPostExecute.
                                buttonView.setClickable(false);
                                mSwitchButton = (Switch) buttonView;
                                Toast.makeText(getActivity(), "state chenged", Toast.LENGTH_SHORT).show();
                                // Task parameters are positional: index 0 is the new state as
                                // "true" or "false", and index 1 is the service identifier.
                                String[] params = {Boolean.toString(isChecked), identifier };
                                new ModifyAccessTask().execute(params);
                                // The in-memory model is updated right away, so a rebind after
                                // scrolling shows the new state without waiting for the task.
                                si.setAccess(isChecked);
                                buttonView.setClickable(true);
                            }
                        });
            } else {
                csHolder.serviceName.setText("Internal Error");
            }
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View descriptionView = convertView;
            if (descriptionView == null) {
                descriptionView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.ps_list_item_service_desc, null);
            }

            // The text is cleared and rebuilt on each bind so a recycled row does not keep the
            // previous description; the description is then followed by the underlined prompt.
            TextView desc = (TextView) descriptionView.findViewById(R.id.ps_service_desc);
            if (desc != null) {
                desc.setText("");
                // getChild returns getSettingDesc(), which is cast to String here.
                desc.append((String) getChild(groupPosition, childPosition));

                SpannableStringBuilder ss = new SpannableStringBuilder(STRING_MORE_DETAILS);
                // The underline spans from 0 to the suffix length, so it also covers the leading
                // newline and space.
                ss.setSpan(new UnderlineSpan(), 0, STRING_MORE_DETAILS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                desc.append(ss);

                // A new listener is set on every bind, so the click opens the settings screen for
                // the group position of the current binding.
                descriptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ServiceSettingBaseActivity.class);
                        intent.putExtra(STRING_IDENTIFIER, getIdentifier(groupPosition));
                        startActivity(intent);
                    }
                });
                convertView = descriptionView;
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void update(Observable observable, Object data) {
            // Called when the reader notifies its observers. The list is re-read rather than
            // edited in place, and notifyDataSetChanged makes the list view rebind all visible
            // rows.
            mServicesList = PreferenceContextReader.getInstance().getServicesList();
            if ( mServicesList == null ) {
               Log.e(TAG, "none service need to be set");
               mServicesList = new ArrayList<ServiceInfo>();
            }
            notifyDataSetChanged();
        }

        /**
         * Sends one access change to the policy manager off the UI thread; it receives {state,
         * identifier} from the switch listener.
         */
        private class ModifyAccessTask extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                String checkedValue;
                Log.e(TAG, "doInBackground");
                if (params != null && params.length >= 2) {
                    checkedValue = params[0];
                    String identifier = params[1];
                    // The second argument is passed as null, and the boolean is parsed from the
                    // "true" or "false" text.
                    AwarePrivacyApp.getInstance().getPolicyManager().modifyAccessRequest(identifier, null,
                            Boolean.parseBoolean(checkedValue));
                } else {
                    /* unexpected error */
                    Log.e(TAG, "unKnow error, params is null!!");
                    // With fewer than two parameters, nothing is sent and the result defaults to
                    // "true".
                    checkedValue = Boolean.toString(true);
                }
                return checkedValue;
            }

            @Override
            protected void onPostExecute(String result) {
                Boolean.parseBoolean(result);
                // Re-enables the last toggled switch, if any, once the request has returned.
                if (mSwitchButton != null) {
                    mSwitchButton.setClickable(true);
                }
            }
        }
    }

    /**
     * Per-row cache of a group row's name label and switch, kept in the row's tag.
     */
    private class ContextSourceHolder {
        TextView serviceName;
        Switch onOff;
    }
}
