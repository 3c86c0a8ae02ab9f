/*
 * Lists situation templates, and when one is tapped, hands that template to
 * Utils.newSituationFromTemplate. On service connection, and whenever plugins or situations
 * change, the activity pulls fresh data through the base class. The results reach
 * updateSituationList and updatePlugins, which store them in mInfo and refresh the list. Each row
 * is drawn as an icon chain: trigger and state plugins, an arrow, then action plugins, followed by
 * the template's description. Icons are looked up from mInfo by plugin id.
 */
package com.intel.awareness.AwareHub.SettingPanel;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.SituationCategory;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityAwareHubSituationsTemplate extends ActivitySituationBase {
    private final static String TAG = "AwareHubSituationsTemplate";

    //UI
    private ListView mSituationsTemplateListView = null;
    private SituationListAdapter mAdapter = null;
    private HashMap<Integer, SituationDescriptor> mTemplateSituations = null;
    /**
     * Holds the template map's values in row order. Both getView and the click handler index it by
     * position, so they must read this same list.
     */
    private ArrayList<SituationDescriptor> mSortedTemplateSituations = new ArrayList<SituationDescriptor>();
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_situations_template);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mSituationsTemplateListView = (ListView) findViewById(R.id.lstv_situations);
        if (mSituationsTemplateListView != null) {
            mSituationsTemplateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position is the row index, so this picks the same descriptor getView drew
                    // for the tapped row.
                    Utils.newSituationFromTemplate(mContext, mSortedTemplateSituations.get(position));
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button enabled in onCreate arrives with this id and just finishes the
            // activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void updateSituationList (HashMap<Integer, SituationDescriptor> situations) {
        Log.i(TAG, "update situation list and UI");
        // mInfo is updated first because the template subset is read back from it on the next
        // line.
        mInfo.setSituations(situations);
        mTemplateSituations = mInfo.getTemplateSituations();
        Log.i(TAG, "The Number Of Normal Situations is " + mTemplateSituations.size());
        mSortedTemplateSituations.clear();

        // Values are copied in the map's key-iteration order with no sort applied, so that order
        // decides the row order.
        for (Integer i : mTemplateSituations.keySet()) {
            mSortedTemplateSituations.add(mTemplateSituations.get(i));
        }

        // Whichever of the two update methods runs first creates and attaches the adapter; later
        // calls only notify it.
        if (mAdapter == null) {
            mAdapter = new SituationListAdapter();
            mSituationsTemplateListView.setAdapter(mAdapter);
        }

        mAdapter.notifyDataSetChanged();
    }

    private void updatePlugins(HashMap<Integer, PluginDescriptor> plugins) {
        Log.i(TAG, "update plugins and UI");
        // The list data is unchanged here, but rows are still redrawn because every icon is
        // fetched from mInfo by plugin id, so new plugin data can change the icons.
        mInfo.setPlugins(plugins);

        if (mAdapter == null) {
            mAdapter = new SituationListAdapter();
            mSituationsTemplateListView.setAdapter(mAdapter);
        }

        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private static final class SituationViewHolder {
        ImageView mDelete;
        LinearLayout mLayout;
        TextView mDescription;
    }

    private class SituationListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSortedTemplateSituations.size();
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
            SituationViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_situation_template, parent, false);

                holder = new SituationViewHolder();
                holder.mDelete = (ImageView) convertView.findViewById(R.id.img_situation_list_item_delete);
                holder.mLayout = (LinearLayout) convertView.findViewById(R.id.situation_icons);
                holder.mDescription = (TextView) convertView.findViewById(R.id.situation_description);
                convertView.setTag(holder);
            } else {
                holder = (SituationViewHolder) convertView.getTag();
            }

            SituationDescriptor sd = mSortedTemplateSituations.get(position);

            // Icon row: conditions joined by "+", then an arrow, then actions joined by "+"
            holder.mLayout.removeAllViews();
            // The layout is cleared just above because a recycled row still holds the previous
            // row's icons. One params object with wrap-content size is shared by every icon.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            ArrayList<ImageView> conditionIcons = new ArrayList<ImageView>();
            // The trigger, if any, and then each state are collected first, so plus signs can be
            // placed only between them.
            if (sd.mTrigger != null) {
                ImageView triggerImage = new ImageView(mContext);
                triggerImage.setImageDrawable(mInfo.getPluginDrawable(sd.mTrigger.mPluginId));
                triggerImage.setLayoutParams(params);
                conditionIcons.add(triggerImage);
            }
            if (sd.getStates() != null) {
                for (InstanceDescriptor isd : sd.getStates()) {
                    ImageView image = new ImageView(mContext);
                    image.setImageDrawable(mInfo.getPluginDrawable(isd.mPluginId));
                    image.setLayoutParams(params);
                    conditionIcons.add(image);
                }

            }

            if (conditionIcons.size() > 0) {
                // Every condition icon but the last is followed by a plus sign, and then the last
                // is added alone. With trigger T and states S1 and S2, the row begins T + S1 + S2.
                // With no conditions, the row starts at the arrow.
                for (int i = 0; i < conditionIcons.size() - 1; ++i) {
                    holder.mLayout.addView(conditionIcons.get(i));
                    ImageView icPlus = new ImageView(mContext);
                    icPlus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_plus));
                    icPlus.setLayoutParams(params);
                    holder.mLayout.addView(icPlus);
                }

                holder.mLayout.addView(conditionIcons.get(conditionIcons.size() - 1));
            }

            // The arrow is added unconditionally, so it shows even when a template has no
            // conditions or no actions.
            ImageView arrow = new ImageView(mContext);
            arrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_to));
            arrow.setLayoutParams(params);
            holder.mLayout.addView(arrow);

            ArrayList<ImageView> actionIcons = new ArrayList<ImageView>();
            for (InstanceDescriptor isd : sd.getActions()) {
                ImageView image = new ImageView(mContext);
                image.setImageDrawable(mInfo.getPluginDrawable(isd.mPluginId));
                image.setLayoutParams(params);
                actionIcons.add(image);
            }

            // Actions follow the same pattern after the arrow: A1 and A2 give A1 + A2, and a
            // single action gets no plus sign.
            if (actionIcons.size() > 0) {
                for (int i = 0; i < actionIcons.size() - 1; ++i) {
                    holder.mLayout.addView(actionIcons.get(i));
                    ImageView icPlus = new ImageView(mContext);
                    icPlus.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus));
                    icPlus.setLayoutParams(params);
                    holder.mLayout.addView(icPlus);
                }

                holder.mLayout.addView(actionIcons.get(actionIcons.size() - 1));
            }

            holder.mDescription.setText(sd.mDescription);
            return convertView;
        }
    };


    /**
     * Each change callback re-pulls the matching data, whose result comes back through
     * onGetAllPlugins or onGetAllSituations.
     */
    @Override
    protected void pluginChangedCallback() {
        pullPlugins();
    }

    @Override
    protected void situationChangedCallback() {
        pullSituations();
    }

    @Override
    protected void onGetAllSituations(HashMap<Integer, SituationDescriptor> result) {
        updateSituationList(result);
    }

    @Override
    protected void onGetAllPlugins(HashMap<Integer, PluginDescriptor> result) {
        updatePlugins(result);
    }

    /**
     * Key, history and category updates are received, but this screen does nothing with them.
     */
    @Override
    protected void onGetAwareHubKey(String result) {

    }

    @Override
    protected void situationHistoryChangedCallback() {

    }

    @Override
    protected void situationCategoryChangedCallback() {

    }

    @Override
    protected void onGetAllSituationCategories(HashMap<Integer, SituationCategory> result) {
    }

    /**
     * Both pulls run on connection, so the list gets its templates and the plugin data its icons
     * need.
     */
    @Override
    protected void onAwareHubServiceConnected() {
        pullPlugins();
        pullSituations();
    }
}
