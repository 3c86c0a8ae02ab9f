/*
 * Supplies the items of a home-screen widget collection that shows up to four most-used apps for
 * the current place. The service hands each widget host a new factory. The factory listens for the
 * place-context-changed broadcast and tracks the place as home, office or other. On each
 * onDataSetChanged it asks the shared AppUsage for the top apps of that place. getCount and
 * getViewAt then render that list as icon-and-label items whose fill-in intent carries the
 * position and package name. mApps is only assigned in onDataSetChanged, so that call has to come
 * before getCount or getViewAt.
 */
package com.intel.awareness.AwareHub.SceneWidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.SceneWidget.usage.AppUsage;

import java.util.ArrayList;

public class AppHistoryFactoryService extends RemoteViewsService{
    final static String TAG = "AppHistoryFactoryService";
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps the application context, which it uses both to register its place
        // receiver and to build the item views.
        return new AppViewsFactory(AppHistoryFactoryService.this.getApplicationContext(),intent);
    }
    class AppViewsFactory implements RemoteViewsFactory{
        /**
         * Caps the number of items shown; it is also the count requested from AppUsage and the
         * cutoff used in getViewAt.
         */
        private static final int VIEW_SIZE_ONE_ROW = 4;
        private static final String PLACE_HOME = "home";
        private static final String PLACE_OFFICE = "office";
        private static final String TAG = "AppViewsFactory";
        private int mAppWidgetId;
        private Context mContext;
        private AppUsage mAppUsage;
        private ArrayList<AppUsage.AppBlock> mApps;
        private BroadcastReceiver mReceiver = null;
        /**
         * Stays office until the first place broadcast arrives; the receiver writes it under
         * mThreadLock and onDataSetChanged reads it.
         */
        private String mPlace = PLACE_OFFICE;
        /**
         * A distinct String instance that is used only as the monitor for place updates.
         */
        private String mThreadLock = new String("threadLock");
        public AppViewsFactory(Context context,Intent intent){
            mContext = context;
            // Falls back to INVALID_APPWIDGET_ID when the intent carries no id; the id is only
            // logged here.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            Log.i(TAG,"appwidget " +mAppWidgetId);
            mAppUsage = AppUsage.getInstance(mContext);

        }

        @Override
        public void onCreate() {

            // Normalizes the broadcast place: a missing extra or any value other than home or
            // office becomes other, so after the first broadcast mPlace holds one of three values.
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i(TAG,"onRecevie");
                    final String action = intent.getAction();
                    if ("com.intel.aware.awareness.PLACE_CONTEXT_CHANGED".equals(action)) {
                        synchronized (mThreadLock) {
                            mPlace = intent.getStringExtra("key_place");
                            if (null == mPlace) {
                                mPlace = "other";
                            } else {
                                if(!mPlace.equals(PLACE_HOME) && !mPlace.equals(PLACE_OFFICE)) {
                                    Log.i(TAG,"mplace = "+mPlace);
                                    mPlace = "other";
                                }
                                Log.i(TAG,mPlace);
                            }
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.intel.aware.awareness.PLACE_CONTEXT_CHANGED");
            // The receiver stays registered until onDestroy unregisters it, so these two calls
            // must stay paired.
            mContext.registerReceiver(mReceiver, intentFilter);
            Log.i(TAG,"registerReceiver");
        }

        @Override
        public void onDestroy() {
            mContext.unregisterReceiver(mReceiver);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            Log.d(TAG,"getViewAt "+position);
            RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                    R.layout.app_browser_item);
            // Positions at or past four return the bare layout with no content, while positions
            // below four but beyond the list return null. For example, with two apps and position
            // 3, size-1 = 1 < 3, so null is returned.
            if(position < VIEW_SIZE_ONE_ROW) {
                if(mApps.size()-1 < position) {
                    Log.i(TAG,"apps size < position");
                    rv = null;
                } else {
                    rv.setImageViewBitmap(R.id.app_browser_item,
                            mApps.get(position).mBitmap);
                    // The fill-in intent is merged into the widget's click template;
                    // AwareSceneWidgetProvider reads the position and package name back from it to
                    // launch the app.
                    Intent fillInIntent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putInt(Constants.KEY_POSITION, position);
                    extras.putString(Constants.KEY_PACKAGE_NAME,
                            mApps.get(position).mAppPkgName);
                    fillInIntent.putExtras(extras);
                    rv.setOnClickFillInIntent(R.id.app_browser_item, fillInIntent);
                    rv.setTextViewText(R.id.app_browser_text, mApps.get(position).mAppLabel);
                    Log.i(TAG,"click event "+ position
                            + " "+ mApps.get(position).mAppPkgName);
                }
            }
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id stands for a slot, not for a particular
            // app.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onDataSetChanged() {
            // Replaces the whole list for whatever place is current, asking for at most four apps.
            mApps =mAppUsage.getTopApp(mPlace, VIEW_SIZE_ONE_ROW,false);
        }

        @Override
        public int getCount() {
            // Clamps the count to four: six apps yield 4 and three apps yield 3.
            return Math.min(VIEW_SIZE_ONE_ROW, mApps.size());
        }

    }
}
