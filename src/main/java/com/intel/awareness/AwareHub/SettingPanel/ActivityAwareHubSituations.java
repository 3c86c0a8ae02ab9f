/*
 * Lists AwareHub situations grouped by category in an expandable list, with on/off toggles for
 * each situation and each category, deletion through a long-press context menu, and an overlay log
 * of situation history. When onAwareHubServiceConnected runs, it pulls plugins, categories and
 * history. The category result is stored in mInfo and then triggers a situation pull, whose result
 * rebuilds mSituationGroups and refreshes SituationGroupAdapter. History follows its own chain: a
 * locked fetch, storage in mInfo, a background sort, and finally SituationHistoryListAdapter reads
 * mSortedOnHistory. Each enable, disable, delete and history call is wrapped in a task subclass
 * whose postExecute re-enables the toggle, shows a toast or moves the chain forward.
 */
package com.intel.awareness.AwareHub.SettingPanel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.SituationCategory;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;
import com.intel.awareness.AwareHub.Service.SituationHistory;
import com.intel.privacyapplication.ui.PrivacyActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Uses mContext, mInfo, mIService and the pull methods without declaring them, so they come from
 * ActivitySituationBase along with the callbacks overridden below.
 */
public class ActivityAwareHubSituations extends ActivitySituationBase {
    static private final String TAG = "AwareHubSituations";

    private static final int TOAST_DURATION = 3000;

    private ExpandableListView mSituationsEPListView = null; // listView Of
                                                             // Situations

    private SituationGroupAdapter mAdapter = null;

    /**
     * Snapshot of the groups taken from mInfo, set in onCreate and replaced on every situation
     * update; the group adapter, the child click listener and the context menu all index into it
     * by group position.
     */
    private ArrayList<InfoHolder.SituationGroup> mSituationGroups;

    /**
     * Shown from onCreate until the first situation list arrives; it is set to null after
     * dismissal so later updates skip the dismiss step.
     */
    private ProgressDialog mProgressDialog;

    private ListView mHistoryListView = null;

    /**
     * Container of the history overlay; showing or hiding the logs changes this view's visibility,
     * not the list's.
     */
    private RelativeLayout mSituationHistoryView;

    private SituationHistoryListAdapter mHistoryAdapter = null;

    /**
     * Map from situation id to descriptor, used by history rows to find names and descriptions; it
     * stays null until the first situation list is applied.
     */
    private HashMap<Integer, SituationDescriptor> mNormalSituations = null;

    /**
     * On-history entries keyed by id, as read back from mInfo; this map is the input to the sort
     * task.
     */
    private HashMap<Integer, SituationHistory> mOnHistory = null;

    /**
     * Sorted rows behind SituationHistoryListAdapter; it starts empty so getCount returns 0 before
     * the first sort finishes, and each later sort replaces the whole list.
     */
    private ArrayList<SituationHistory> mSortedOnHistory = new ArrayList<SituationHistory>();

    private TextView mClearAll;

    /**
     * A separate String instance used as an identity token: the same object is passed to
     * mInfo.setHistory, mInfo.getOnHistory, the fetch task input and the sorter input.
     */
    private String mHistoryLock = new String("historyLock");

    /**
     * Lets only one fetch-and-sort chain run at a time; pullSituationHistory sets it and
     * onSituationHistorySorted clears it.
     */
    private boolean mHistoryRefreshInProgress = false;

    /**
     * Sort order passed to each SituationHistorySorter run; no code in this class changes it.
     */
    private int mSortSituationHistoryMethod = SituationHistorySorter.SORT_BY_TIME_DESC;

    /**
     * Because the field is static, the shown or hidden state of the logs is shared by every
     * instance of this activity in the process; the menu, the Back key and outside touches flip
     * it.
     */
    private static boolean sLogsShown = false;

    // Activity Instance Management Layer

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_situations);

        // The left and right action-bar buttons get HTML-formatted labels, so the string resources
        // go through Html.fromHtml first.
        final Button newFromTemplateButton = (Button) findViewById(R.id.left);
        newFromTemplateButton.setText(Html.fromHtml(getResources().getString(
                R.string.action_bar_template)));

        final Button newFromScratchButton = (Button) findViewById(R.id.right);
        newFromScratchButton.setText(Html.fromHtml(getResources().getString(
                R.string.action_bar_scratch)));

        mSituationHistoryView = (RelativeLayout) findViewById(R.id.logs);

        mClearAll = (TextView) findViewById(R.id.clear_all_history);

        mSituationsEPListView = (ExpandableListView) findViewById(R.id.lstv_situations);

        // A long press on a category header or a situation row opens the menu built in
        // onCreateContextMenu and handled in onContextItemSelected.
        registerForContextMenu(mSituationsEPListView);

        mHistoryListView = (ListView) findViewById(R.id.history_list);

        if (mClearAll != null) {
            mClearAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAllSituationHistory();
                }
            });
        }

        if (mSituationsEPListView != null) {
            mSituationsEPListView
                    .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent,
                                View v, int groupPosition, int childPosition,
                                long id) {
                            // For a group whose mMutable is 0, an immutable notice is shown before
                            // the situation is passed to Utils.editSituation.
                            if (mSituationGroups.get(groupPosition).mMutable == 0) {
                                Toast.makeText(
                                        mContext,
                                        R.string.situation_immutable,
                                        TOAST_DURATION).show();
                            }
                            Utils.editSituation(mContext,
                                    mSituationGroups.get(groupPosition).mSituations
                                            .get(childPosition));
                            return true;
                        }
                    });
        }

        if (newFromTemplateButton != null) {
            newFromTemplateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext,
                            ActivityAwareHubSituationsTemplate.class);
                    startActivity(i);
                }
            });
        }

        if (newFromScratchButton != null) {
            newFromScratchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.newSituationFromScratch(mContext);
                }
            });
        }

        // Takes whatever groups mInfo already holds, so the handlers have a list to index before
        // service data arrives.
        mSituationGroups = mInfo.getSituationGroups();

        // The dialog stays up until updateSituationGroupList dismisses it; with cancel disabled,
        // Back cannot close it while the first load runs.
        mProgressDialog = ProgressDialog.show(mContext,
                getResources().getString(R.string.operation), getResources()
                        .getString(R.string.initializingsituations));

        mProgressDialog.setCancelable(false);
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
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.menu_context_situation_list, menu);
        menu.setHeaderTitle(R.string.operation);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The packed position encodes both the row type and its group and child indices, so one
        // handler serves situation rows and category headers.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
                .getMenuInfo();

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        boolean handled = true;

        // Child row: the situation is deleted by its database id mDBId.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int posGroup = ExpandableListView
                    .getPackedPositionGroup(info.packedPosition);
            int posChild = ExpandableListView
                    .getPackedPositionChild(info.packedPosition);

            switch (item.getItemId()) {
            case R.id.menu_delete:
                if (mSituationGroups.get(posGroup).mMutable == 0) {
                    Toast.makeText(mContext, R.string.situation_immutable,
                            TOAST_DURATION).show();
                }
                deleteSituation(mSituationGroups.get(posGroup).mSituations.get(
                        posChild).mDBId);
                break;
            default:
                break;
            }

        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            // Group header: the whole category is deleted by its category id, and the immutable
            // notice names the category.
            int posGroup = ExpandableListView
                    .getPackedPositionGroup(info.packedPosition);
            switch (item.getItemId()) {
            case R.id.menu_delete:
                if (mSituationGroups.get(posGroup).mMutable == 0) {
                    Toast.makeText(
                            mContext,
                            mContext.getResources().getString(
                                    R.string.situation_category_immutable,
                                    mSituationGroups.get(posGroup).mCategoryName),
                            TOAST_DURATION).show();
                }
                deleteSituationCategory(mSituationGroups.get(posGroup).mCategoryId);
                break;
            default:
                break;
            }

        } else {
            // Neither a child nor a group, so the item is reported as unhandled.
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_situations_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_helper: {
            Intent intent = new Intent(mContext, ActivityAwareHubHelper.class);
            startActivity(intent);
        }
            break;
        case R.id.awarelog:
            // Toggles the history overlay. onSituationHistorySorted also reads this flag to decide
            // whether to make the overlay visible.
            if (!sLogsShown) {
                showLogs();
                sLogsShown = true;
            } else {
                hideLogs();
                sLogsShown = false;
            }
            break;
        case R.id.ps_privacy_edit:

            Intent intentPrivacy = new Intent(mContext, PrivacyActivity.class);
            startActivity(intentPrivacy);
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The logs become visible only when the fetch-and-sort chain reaches onSituationHistorySorted;
     * this method only makes sure the adapter exists and starts a pull, and the pull is skipped if
     * one is already running.
     */
    private void showLogs() {
        if (mHistoryAdapter == null) {
            mHistoryAdapter = new SituationHistoryListAdapter();
            mHistoryListView.setAdapter(mHistoryAdapter);
        }
        pullSituationHistory();
    }

    private void hideLogs() {
        mSituationHistoryView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // While the overlay is shown, Back closes it instead of leaving the activity.
        if (sLogsShown) {
            hideLogs();
            sLogsShown = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (sLogsShown && event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN is checked, and only while the logs are shown. With a list top of
            // 100 and bottom of 500, a touch at y 50 or y 650 hides the logs and consumes the
            // event, while y 300 or y 550 goes on to normal dispatch.
            if ((event.getY() > mHistoryListView.getBottom()
                    + mHistoryListView.getTop())
                    || (event.getY() < mHistoryListView.getTop())) {
                hideLogs();
                sLogsShown = false;
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // Methods for Data Manipulation at Information Holder

    private void updateSituationGroupList(HashMap<Integer, SituationDescriptor> situations) {
        Log.i(TAG, "update situation list and UI");

        // The first situation load ends the initial progress dialog; setting the field to null
        // makes later calls skip this block.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // mInfo derives the groups and the normal-situation map from the raw map; both fields are
        // read again so the adapters see the new objects.
        mInfo.setSituations(situations);
        mNormalSituations = mInfo.getNormalSituations();
        mSituationGroups = mInfo.getSituationGroups();

        Log.i(TAG, "The Number Of Situation Categories is " + mSituationGroups.size());

        // The adapter is created on the first update; after that only notifyDataSetChanged is
        // needed.
        if (mAdapter == null) {
            mAdapter = new SituationGroupAdapter();
            mSituationsEPListView.setAdapter(mAdapter);
        }
        mAdapter.notifyDataSetChanged();

        mSituationsEPListView.invalidate();
    }

    /**
     * Plugins only change the icons drawn in child rows through mInfo.getPluginDrawable, so the
     * list is redrawn without rebuilding mSituationGroups.
     */
    private void updatePlugins(HashMap<Integer, PluginDescriptor> plugins) {
        Log.i(TAG, "update plugins and UI");
        mInfo.setPlugins(plugins);

        if (mAdapter == null) {
            mAdapter = new SituationGroupAdapter();
            mSituationsEPListView.setAdapter(mAdapter);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Second step of the history chain: the result is stored under the lock token, the on-history
     * subset is read back, and that subset goes to the background sorter.
     */
    private void updateSituationHistory(HashMap<Integer, SituationHistory> result) {
        mInfo.setHistory(result, mHistoryLock);
        mOnHistory = mInfo.getOnHistory(mHistoryLock);
        sortSituationHistory(mOnHistory);
    }

    /**
     * The integer result is not read; the same toast appears whatever its value.
     */
    private void onDeleteAllSituationHistory(int result) {
        Toast.makeText(mContext, R.string.all_history_deleted,
                TOAST_DURATION).show();
    }

    /**
     * Last step of the history chain. A null result keeps the previous rows, but the in-progress
     * flag is cleared either way so the next pull can start.
     */
    private void onSituationHistorySorted(ArrayList<SituationHistory> result) {
        if (result != null) {
            Log.i(TAG, "number of sorted history item is " + result.size());
            mSortedOnHistory = result;

            if (mHistoryAdapter == null) {
                mHistoryAdapter = new SituationHistoryListAdapter();
                mHistoryListView.setAdapter(mHistoryAdapter);
            }

            // only when logs shown, it need to update
            if (sLogsShown)
                mSituationHistoryView.setVisibility(View.VISIBLE);
            // Now Update To ListView
            mHistoryAdapter.notifyDataSetChanged();
        }
        mHistoryRefreshInProgress = false;
    }

    // Methods for Communicating with Backend Service

    private void enableSituation(int id, View v) {
        // The toggle stays disabled until the task's postExecute sets its final checked state and
        // enables it again, which blocks repeated taps during the service call.
        v.setEnabled(false);

        EnableSituation task = new EnableSituation(mIService, v);
        task.execute(id);
    }

    private void disableSituation(int id, View v) {
        v.setEnabled(false);

        DisableSituation task = new DisableSituation(mIService, v);
        task.execute(id);
    }

    /**
     * Same lock-then-restore pattern as the single-situation toggles, applied to a whole category
     * id.
     */
    private void enableSituationCategory(int id, View v) {
        v.setEnabled(false);

        EnableSituationCategory task = new EnableSituationCategory(mIService, v);
        task.execute(id);
    }

    private void disableSituationCategory(int id, View v) {
        v.setEnabled(false);

        DisableSituationCategory task = new DisableSituationCategory(mIService,
                v);
        task.execute(id);
    }

    /**
     * Deletes have no view to lock; their tasks report success or failure only through a toast.
     */
    private void deleteSituationCategory(int id) {
        DeleteSituationCategory task = new DeleteSituationCategory(mIService);
        task.execute(id);
    }

    private void deleteSituation(int id) {
        DeleteSituation task = new DeleteSituation(mIService);
        task.execute(id);
    }

    /**
     * Skipped while a fetch-and-sort chain is running; the fetch input carries the same lock token
     * object that mInfo receives.
     */
    private void pullSituationHistory() {
        if (!mHistoryRefreshInProgress) {
            mHistoryRefreshInProgress = true;
            GetSituationHistoryWithLock task = new GetSituationHistoryWithLock(
                    mIService);
            AsyncTasks.GetSituationHistoryWithLockInput input = new AsyncTasks.GetSituationHistoryWithLockInput(
                    mHistoryLock);
            task.execute(input);
        }
    }

    private void deleteAllSituationHistory() {
        DeleteAllSituationHistory task = new DeleteAllSituationHistory(
                mIService);
        task.execute();
    }

    // Methods for Calling Async Task Easily

    private void sortSituationHistory(HashMap<Integer, SituationHistory> history) {
        // The sorter input bundles the map, the current sort mode and the lock token; the sorted
        // list comes back in onSituationHistorySorted through SortSituationHistory.
        SortSituationHistory task = new SortSituationHistory();
        SituationHistorySorter.SituationHistorySorterInput input = new SituationHistorySorter.SituationHistorySorterInput(
                history, mSortSituationHistoryMethod, mHistoryLock);
        task.execute(input);
    }

    // Service Communication Callbacks

    @Override
    protected void pluginChangedCallback() {
        // Change notifications re-pull the affected data; the matching onGet callbacks below then
        // update mInfo and the views.
        pullPlugins();
    }

    @Override
    protected void situationChangedCallback() {
        pullSituations();
    }

    @Override
    protected void onGetAwareHubKey(String result) {
    }

    @Override
    protected void onGetAllSituations(HashMap<Integer, SituationDescriptor> result) {
        updateSituationGroupList(result);
    }

    /**
     * Categories are stored before situations are pulled, so mInfo already has the category set
     * when onGetAllSituations groups the situations.
     */
    @Override
    protected void onGetAllSituationCategories(
            HashMap<Integer, SituationCategory> result) {
        mInfo.setSituationCategories(result);
        pullSituations();
    }

    @Override
    protected void onGetAllPlugins(HashMap<Integer, PluginDescriptor> result) {
        updatePlugins(result);
    }

    @Override
    protected void onAwareHubServiceConnected() {
        // Initial load after the service connects: plugins for the icons, categories (which then
        // lead to situations), and the history log.
        pullPlugins();
        pullSituationCategories();
        pullSituationHistory();
    }

    @Override
    protected void situationHistoryChangedCallback() {
        pullSituationHistory();
    }

    @Override
    protected void situationCategoryChangedCallback() {
        pullSituationCategories();
    }

    // View Holders

    private final static class Info {
        /**
         * Attached as a tag to a toggle, so the shared click listeners can tell which situation or
         * category id it controls.
         */
        int mID;
    }

    /**
     * Views of one history row, stored as the row's tag so a recycled row skips findViewById.
     */
    private static final class SituationHistoryViewHolder {
        TextView mHistoryTime;

        TextView mSituationTitle;

        TextView mSituationDescription;
    }

    /**
     * Views of one situation row, stored as the row's tag so a recycled row skips findViewById.
     */
    private static final class SituationViewHolder {
        TextView mTitle;

        TextView mDescription;

        ImageView mDelete;

        ToggleButton mOnOFF;

        LinearLayout mLayout;
    }

    /**
     * Views of one category header, stored the same way for recycled headers.
     */
    private static final class SituationCategoryViewHolder {
        TextView mTitle;

        TextView mTotalCount;

        TextView mActiveCount;

        ToggleButton mOnOFF;
    }

    // Adapters

    private class SituationGroupAdapter extends BaseExpandableListAdapter {
        /**
         * Title shown for any group whose mCategoryName is null.
         */
        private String mUncategorized;

        /**
         * One listener shared by every situation toggle. The tag's id picks the situation, and the
         * checked state, which the click has already flipped, chooses disable or enable.
         */
        private View.OnClickListener mOnOffHandlerSituation = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Info info = (Info) v.getTag();
                int id = info.mID;
                if (((ToggleButton) v).isChecked() == false) {
                    disableSituation(id, v);
                } else {
                    enableSituation(id, v);
                }
            }
        };

        /**
         * Same as the situation listener, except the tag holds a category id and the category
         * tasks are started.
         */
        private View.OnClickListener mOnOffHandlerSituationGroup = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Info info = (Info) v.getTag();
                int id = info.mID;
                if (((ToggleButton) v).isChecked() == false) {
                    disableSituationCategory(id, v);
                } else {
                    enableSituationCategory(id, v);
                }
            }
        };

        public SituationGroupAdapter() {
            mUncategorized = mContext.getResources().getString(
                    R.string.un_categorized);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mSituationGroups.get(groupPosition).mSituations
                    .get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Database ids serve as child ids, which fits hasStableIds returning true.
            return mSituationGroups.get(groupPosition).mSituations.get(childPosition).mDBId;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            // A null convertView is inflated and gets a new holder; a recycled view reuses the
            // holder stored in its tag.
            SituationViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.list_item_situation, parent, false);

                holder = new SituationViewHolder();

                holder.mDelete = (ImageView) convertView
                        .findViewById(R.id.img_situation_list_item_delete);
                holder.mLayout = (LinearLayout) convertView
                        .findViewById(R.id.situation_icons);
                holder.mTitle = (TextView) convertView
                        .findViewById(R.id.situation_title);
                holder.mDescription = (TextView) convertView
                        .findViewById(R.id.situation_description);
                holder.mOnOFF = (ToggleButton) convertView
                        .findViewById(R.id.situation_switch);

                convertView.setTag(holder);
            } else {
                holder = (SituationViewHolder) convertView.getTag();
            }

            SituationDescriptor sd = mSituationGroups.get(groupPosition).mSituations
                    .get(childPosition);
            final InfoHolder.SituationGroup sg = mSituationGroups.get(groupPosition);

            // The icon strip is rebuilt on every bind, because a recycled row still holds the
            // previous situation's icons.
            holder.mLayout.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Conditions are the optional trigger followed by each state, and each is drawn with
            // its plugin's icon.
            ArrayList<ImageView> conditionIcons = new ArrayList<ImageView>();
            ImageView triggerImage;
            if (sd.mTrigger != null) {
                triggerImage = new ImageView(mContext);
                triggerImage.setImageDrawable(mInfo
                        .getPluginDrawable(sd.mTrigger.mPluginId));
                triggerImage.setLayoutParams(params);
                conditionIcons.add(triggerImage);
            }

            if (sd.getStates() != null) {
                for (InstanceDescriptor isd : sd.getStates()) {
                    ImageView image = new ImageView(mContext);
                    image.setImageDrawable(mInfo
                            .getPluginDrawable(isd.mPluginId));
                    image.setLayoutParams(params);
                    conditionIcons.add(image);
                }
            }

            // Need to add plus for middle icons
            if (conditionIcons.size() > 0) {
                // Icons are joined by plus signs. A trigger plus two states gives three icons,
                // which become icon, plus, icon, plus, icon: five views. The last icon is added
                // after the loop, so no plus trails it.
                for (int i = 0; i < conditionIcons.size() - 1; i++) {
                    holder.mLayout.addView(conditionIcons.get(i));
                    ImageView icPlus = new ImageView(mContext);
                    icPlus.setImageDrawable(mContext.getResources()
                            .getDrawable(R.drawable.ic_plus));
                    icPlus.setLayoutParams(params);
                    holder.mLayout.addView(icPlus);
                }

                holder.mLayout.addView(conditionIcons.get(conditionIcons.size() - 1));
            }

            // The arrow always sits between conditions and actions, even when one side has no
            // icons.
            ImageView arrow = new ImageView(mContext);
            arrow.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.ic_to));
            arrow.setLayoutParams(params);
            holder.mLayout.addView(arrow);

            ArrayList<ImageView> actionIcons = new ArrayList<ImageView>();
            // Action icons are collected and joined with plus signs in the same way as the
            // conditions.
            for (InstanceDescriptor isd : sd.getActions()) {
                ImageView image = new ImageView(mContext);
                image.setImageDrawable(mInfo.getPluginDrawable(isd.mPluginId));
                image.setLayoutParams(params);
                actionIcons.add(image);
            }

            // Need to add plus for middle icons
            if (actionIcons.size() > 0) {
                for (int i = 0; i < actionIcons.size() - 1; i++) {
                    holder.mLayout.addView(actionIcons.get(i));
                    ImageView icPlus = new ImageView(mContext);
                    icPlus.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_plus));
                    icPlus.setLayoutParams(params);
                    holder.mLayout.addView(icPlus);
                }

                holder.mLayout.addView(actionIcons.get(actionIcons.size() - 1));
            }

            final SituationDescriptor sdfinal = sd;

            // Tapping the icon strip opens the editor, showing the immutable notice first when the
            // group's mMutable is 0.
            holder.mLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (sg.mMutable == 0)
                        Toast.makeText(mContext, R.string.situation_immutable,
                                TOAST_DURATION).show();
                    Utils.editSituation(mContext, sdfinal);
                }
            });

            // Returning false leaves the long press unconsumed.
            holder.mLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return false;
                }

            });

            holder.mTitle.setText(sd.mName);
            holder.mDescription.setText(sd.mDescription);

            {
                // A new Info is made on each bind because the toggle may be recycled for another
                // situation. The toggle is checked only when mOn equals 1; any other value shows
                // it off.
                Info info = new Info();
                info.mID = sd.mDBId;
                holder.mOnOFF.setTag(info);
                holder.mOnOFF.setOnClickListener(mOnOffHandlerSituation);
                if (sd.mOn == 1) {
                    holder.mOnOFF.setChecked(true);
                } else {
                    holder.mOnOFF.setChecked(false);
                }
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mSituationGroups.get(groupPosition).mSituations.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mSituationGroups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mSituationGroups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return mSituationGroups.get(groupPosition).mCategoryId;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            SituationCategoryViewHolder groupHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.list_item_situation_category, null);

                groupHolder = new SituationCategoryViewHolder();

                groupHolder.mTitle = (TextView) convertView
                        .findViewById(R.id.situation_category_title);
                groupHolder.mTotalCount = (TextView) convertView
                        .findViewById(R.id.situation_count);
                groupHolder.mActiveCount = (TextView) convertView
                        .findViewById(R.id.situation_active_count);
                groupHolder.mOnOFF = (ToggleButton) convertView
                        .findViewById(R.id.situation_category_switch);

                convertView.setTag(groupHolder);
            } else {
                groupHolder = (SituationCategoryViewHolder) convertView.getTag();
            }

            // Backgrounds alternate by position, with even positions using rectangle_group_odd,
            // and the last group is always given the uncategorized background. With three groups,
            // positions 0, 1 and 2 get odd, even and then uncategorized.
            int even = groupPosition % 2;

            if (even == 0) {
                convertView.setBackgroundResource(R.drawable.rectangle_group_odd);
            } else {
                convertView
                        .setBackgroundResource(R.drawable.rectangle_group_even);
            }

            if (groupPosition == mSituationGroups.size() - 1) { // UnCategory Group has a different BG
                convertView
                        .setBackgroundResource(R.drawable.rectangle_group_uncategorized);
            }

            if (mSituationGroups.get(groupPosition).mCategoryName != null) {
                groupHolder.mTitle
                        .setText(mSituationGroups.get(groupPosition).mCategoryName);
            } else {
                groupHolder.mTitle.setText(mUncategorized);
            }
            // Active and total counts go in separate views; with two of five situations on, they
            // read "2" and "/ 5".
            groupHolder.mTotalCount.setText("/ "
                    + mSituationGroups.get(groupPosition).mSituations.size());

            // A situation counts as active only when mOn is exactly 1.
            int activeNum = 0;
            for (SituationDescriptor sd : mSituationGroups.get(groupPosition).mSituations) {
                if (sd.mOn == 1) {
                    activeNum += 1;
                }
            }

            groupHolder.mActiveCount.setText("" + activeNum);

            {
                Info info = new Info();
                info.mID = mSituationGroups.get(groupPosition).mCategoryId;
                groupHolder.mOnOFF.setTag(info);
                groupHolder.mOnOFF.setOnClickListener(mOnOffHandlerSituationGroup);

                // The category toggle shows on if at least one situation has mOn equal to 1, and
                // off when none do or when the group is empty.
                boolean setOff = true;

                for (SituationDescriptor sd : mSituationGroups.get(groupPosition).mSituations) {
                    if (sd.mOn == 1) {
                        setOff = false;
                    }
                }

                groupHolder.mOnOFF.setChecked(!setOff);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Read-only list of on-history rows; isEnabled returning false makes every row non-clickable.
     */
    private class SituationHistoryListAdapter extends BaseAdapter {
        /**
         * mOnTime is parsed with this pattern and shown in the mTo pattern; both formatters use
         * Locale.US, so parsing and month names do not depend on the device locale.
         */
        SimpleDateFormat mFormatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);

        String mTo = "HH:mm a MMM dd, yyyy";

        SimpleDateFormat mToFormatter = new SimpleDateFormat(mTo, Locale.US);

        String mActived;

        public SituationHistoryListAdapter() {
            this.mActived = mContext.getResources().getString(R.string.actived);
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return mSortedOnHistory.size();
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
            SituationHistoryViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.list_item_situation_history, parent, false);

                holder = new SituationHistoryViewHolder();

                holder.mHistoryTime = (TextView) convertView
                        .findViewById(R.id.time);

                holder.mSituationTitle = (TextView) convertView
                        .findViewById(R.id.situation_name);

                holder.mSituationDescription = (TextView) convertView
                        .findViewById(R.id.situation_description);

                convertView.setTag(holder);
            } else {
                holder = (SituationHistoryViewHolder) convertView.getTag();
            }

            SituationHistory sh = mSortedOnHistory.get(position);

            // Name and description come from the situation map; when the id is not in it, the
            // title and description views are not set on this bind.
            SituationDescriptor sd = mNormalSituations.get(sh.mSituationId);

            // Only entries that InfoHolder.isOnHistory accepts are written to the row; a parse
            // failure logs an error and leaves the time text unchanged.
            if (InfoHolder.isOnHistory(sh)) {
                try {
                    Date time = mFormatter.parse(sh.mOnTime);
                    String toDisplay = mToFormatter.format(time);
                    holder.mHistoryTime.setText(toDisplay);
                } catch (ParseException e) {
                    Log.e(TAG, "Parse mOnTime Failed");
                }

                if (sd != null) {
                    holder.mSituationTitle
                            .setText(sd.mName + " " + this.mActived);
                    holder.mSituationDescription.setText(sd.mDescription);
                }
            }
            return convertView;
        }
    }

    // Async tasks

    private class EnableSituation extends AsyncTasks.TaskEnableSituation {
        /**
         * The toggle whose click started the task; postExecute sets it from the service result and
         * enables it again.
         */
        View mView;

        public EnableSituation(IAwareHubService service, View v) {
            super(service);
            this.mView = v;
        }

        /**
         * A true result leaves the toggle checked and false unchecks it, so the view shows whether
         * the enable actually happened.
         */
        @Override
        protected void postExecute(Boolean result) {
            if (mView != null) {
                Log.i(TAG, "Enable Situation Result " + result);
                ((ToggleButton) mView).setChecked(result);
                mView.setEnabled(true);
            }
        }
    }

    private class DisableSituation extends AsyncTasks.TaskDisableSituation {
        View mView;

        public DisableSituation(IAwareHubService service, View v) {
            super(service);
            this.mView = v;
        }

        /**
         * Inverted from the enable case: true leaves the toggle unchecked, while false checks it
         * again because the situation is still on.
         */
        @Override
        protected void postExecute(Boolean result) {
            if (mView != null) {
                Log.i(TAG, "Disable Situation Result " + result);
                ((ToggleButton) mView).setChecked(!result);
                mView.setEnabled(true);
            }
        }
    }

    private class EnableSituationCategory extends AsyncTasks.TaskEnableSituationCategory {
        View mView;

        public EnableSituationCategory(IAwareHubService service, View v) {
            super(service);
            this.mView = v;
        }

        /**
         * Category version of the enable restore: checked on true, unchecked on false.
         */
        @Override
        protected void postExecute(Boolean result) {
            if (mView != null) {
                ((ToggleButton) mView).setChecked(result);
                mView.setEnabled(true);
            }
        }
    }

    private class DisableSituationCategory extends AsyncTasks.TaskDisableSituationCategory {
        View mView;

        public DisableSituationCategory(IAwareHubService service, View v) {
            super(service);
            this.mView = v;
        }

        /**
         * Category version of the disable restore: unchecked on true, checked again on false.
         */
        @Override
        protected void postExecute(Boolean result) {
            if (mView != null) {
                ((ToggleButton) mView).setChecked(!result);
                mView.setEnabled(true);
            }
        }
    }

    private class GetSituationHistoryWithLock extends
            AsyncTasks.TaskGetSituationHistoryWithLock {
        public GetSituationHistoryWithLock(IAwareHubService service) {
            super(service);
        }

        /**
         * The fetched map starts the second step, updateSituationHistory.
         */
        @Override
        protected void postExecute(HashMap<Integer, SituationHistory> result) {
            updateSituationHistory(result);
        }
    }

    private class DeleteAllSituationHistory extends
            AsyncTasks.TaskDeleteAllSituationHistory {
        public DeleteAllSituationHistory(IAwareHubService service) {
            super(service);
        }

        /**
         * Forwards the deletion result code to onDeleteAllSituationHistory.
         */
        @Override
        protected void postExecute(Integer result) {
            onDeleteAllSituationHistory(result);
        }
    }

    /**
     * Sorting runs as its own task, and its output goes to onSituationHistorySorted.
     */
    private class SortSituationHistory extends SituationHistorySorter {
        @Override
        protected void postExecute(ArrayList<SituationHistory> result) {
            onSituationHistorySorted(result);
        }
    }

    private class DeleteSituation extends AsyncTasks.TaskDeleteSituation {
        public DeleteSituation(IAwareHubService service) {
            super(service);
        }

        /**
         * Only a toast is shown; the list is not touched here.
         */
        @Override
        protected void postExecute(Boolean result) {
            if (result == false) {
                Toast.makeText(mContext, R.string.delete_situation_failed,
                        TOAST_DURATION).show();
            } else {
                Toast.makeText(mContext, R.string.delete_situation_succeeded,
                        TOAST_DURATION).show();
            }
        }
    }

    private class DeleteSituationCategory extends AsyncTasks.TaskDeleteSituationCategory {
        public DeleteSituationCategory(IAwareHubService service) {
            super(service);
        }

        /**
         * Only a success or failure toast is shown; mSituationGroups is not changed here.
         */
        @Override
        protected void postExecute(Boolean result) {
            if (result == false) {
                Toast.makeText(mContext,
                        R.string.delete_situation_category_failed,
                        TOAST_DURATION).show();
            } else {
                Toast.makeText(mContext,
                        R.string.delete_situation_category_succeeded,
                        TOAST_DURATION).show();
            }
        }
    }
}
