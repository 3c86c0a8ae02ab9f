/*
 * Supplies the browser-history row of the scene widget. The service gives each bound widget a
 * factory that lists up to four top browser entries for the current place. A broadcast receiver
 * registered in onCreate keeps the place current, and onDataSetChanged, run when the updater calls
 * notifyAppWidgetViewDataChanged, reloads the list from BrowserUsage for that place. Each item
 * shows a bookmark background and the entry title, and carries its position and URL in a fill-in
 * intent that completes the widget's click template.
 */
package com.intel.awareness.AwareHub.SceneWidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.SceneWidget.usage.BrowserUsage;

import java.util.ArrayList;

/**
 * Service to support Flip View for browser history.
 *
 */
public class BrowserHistoryFactoryService extends RemoteViewsService {
    final static String TAG = "BrowserHistoryFactoryService";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context outlives this service, so the factory can keep it and register
        // its receiver on it.
        return new BrowserViewsFactory(this.getApplicationContext(), intent);
    }

    /**
     * A RemoteViewsFactory for this view. It construct the content for the
       browser history.
     *
     */
    class BrowserViewsFactory implements RemoteViewsFactory {
        private static final String TAG = "BrowserViewsFactory";
        /**
         * Read from the adapter intent; INVALID_APPWIDGET_ID if the extra is absent.
         */
        private int mAppWidgetId;
        private Context mContext;
        /**
         * Used both as the query limit in onDataSetChanged and as the cap in getCount.
         */
        private static final int VIEW_SIZE_ONE_ROW = 4;
        private BrowserUsage mBrowserUsage;
        private BroadcastReceiver mReceiver = null;

        private static final String PLACE_HOME = "home";
        private static final String PLACE_OFFICE = "office";
        /**
         * Starts as office until the first place broadcast arrives.
         */
        private String mPlace = PLACE_OFFICE;

        /**
         * A new String object is a distinct lock instance, not the shared interned literal.
         */
        private String mThreadLock = new String("threadLock");

        private ArrayList<BrowserUsage.BrowserBlock> mBrowserHistory;

        public BrowserViewsFactory(Context context, Intent intent) {
            mContext = context;
            mAppWidgetId = intent
                    .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.i(TAG, "appwidget " + mAppWidgetId);
            mBrowserUsage = BrowserUsage.getInstance(mContext);
        }

        @Override
        public void onCreate() {
            // The place is normalised to "home", "office" or "other"; a missing extra counts as
            // "other". The change only takes effect at the next onDataSetChanged.
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i(TAG, "onRecevie");
                    String action = intent.getAction();
                    if ("com.intel.aware.awareness.PLACE_CONTEXT_CHANGED".equals(action)) {
                        synchronized (mThreadLock) {
                            mPlace = intent
                                    .getStringExtra("key_place");
                            if (mPlace == null) {
                                mPlace = "other";
                            } else {
                                if (!mPlace.equals(PLACE_HOME) && !mPlace.equals(PLACE_OFFICE)) {
                                    Log.i(TAG, "mplace = " + mPlace);
                                    mPlace = "other";
                                }
                                Log.i(TAG, mPlace);
                            }
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.intel.aware.awareness.PLACE_CONTEXT_CHANGED");
            // Unregistered in onDestroy on the same context, so each factory holds exactly one
            // registration.
            mContext.registerReceiver(mReceiver, intentFilter);
            Log.i(TAG, "registerReceiver");
        }

        @Override
        public void onDestroy() {
            mContext.unregisterReceiver(mReceiver);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            Log.d(TAG, "getViewAt " + position);
            RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                    R.layout.app_browser_item);
            // Positions from 4 upward return the empty item layout; positions below 4 but past the
            // list's end return null.
            if (position < VIEW_SIZE_ONE_ROW) {
                if (mBrowserHistory.size() - 1 < position) {
                    Log.i(TAG, "mBrowserHistory size < position");
                    rv = null;
                } else {
                    rv.setImageViewBitmap(R.id.app_browser_item,
                            BitmapFactory.decodeResource(
                                    getResources(),
                                    R.drawable.bg_bookmark));
                    rv.setTextViewText(R.id.app_browser_text,
                            mBrowserHistory.get(position).mTitle);
                    Intent fillInIntent = new Intent();
                    Bundle extras = new Bundle();
                    // These extras are merged into the ACTION_CLICK_BROWSER template intent when
                    // the item is clicked.
                    extras.putInt(Constants.KEY_POSITION, position);
                    extras.putString(Constants.KEY_URL,
                            mBrowserHistory.get(position).mUrl);
                    fillInIntent.putExtras(extras);
                    rv.setOnClickFillInIntent(R.id.app_browser_item, fillInIntent);
                    Log.i(TAG, "click event " + position + " "
                            + mBrowserHistory.get(position).mUrl);
                }
            }

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null makes the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, which is why hasStableIds can report true.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onDataSetChanged() {
            Log.i(TAG, "onDateSetChanged");
            // Reads the place last set by the receiver; a place change only shows after the next
            // data-change notification.
            mBrowserHistory = mBrowserUsage.getTopBrowserUsage(mPlace, VIEW_SIZE_ONE_ROW, false);
        }

        @Override
        public int getCount() {
            // For example, 2 entries give a count of 2, while 7 entries are capped at 4.
            return Math.min(VIEW_SIZE_ONE_ROW, mBrowserHistory.size());
        }

    }
}
