/*
 * Receives widget broadcasts and turns them into refreshes or launches. Update and refresh
 * requests go to updateAll on the shared AwareSceneWidgetUpdater. A place-context-changed
 * broadcast first records the place in the shared StatusHolder, so the redraw that follows sees
 * it. Click broadcasts carrying a position, package name, URL or calendar data start the matching
 * app, web view or calendar event. Any other action falls through to AppWidgetProvider's own
 * dispatch, which routes the standard update broadcast to onUpdate.
 */
package com.intel.awareness.AwareHub.SceneWidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class AwareSceneWidgetProvider extends AppWidgetProvider {
    /**
     * Must match the factory's item limit; click positions at or above it are ignored.
     */
    private static final int VIEW_SIZE_ONE_ROW = 4;
    private static final String TAG = "AwareSceneWidgetProvider";
    private AwareSceneWidgetUpdater mWorker;
    /**
     * A shared singleton, so the place set here outlives this receiver object.
     */
    private StatusHolder mStatusHolder = StatusHolder.getInstance();

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        Log.d(TAG, "onUpdate");

        // Every widget is refreshed together; appWidgetIds is not used.
        mWorker = AwareSceneWidgetUpdater.getInstance(
                context.getApplicationContext());
        mWorker.updateAll();

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG, "onDeleted");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled");
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled");
        super.onDisabled(context);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            Log.i(TAG, "onReceived " + action);
        } else {
            Log.i(TAG, "onReceive nullllll");
        }
        // Looked up again on every broadcast instead of relying on the field from an earlier
        // callback.
        mWorker = AwareSceneWidgetUpdater.getInstance(
                context.getApplicationContext());

        if (action != null && action.equals("com.intel.aware.awareness.PLACE_CONTEXT_CHANGED")){
            //update place
            Log.i(TAG, "action.equals(Constants.ACTION_PLACE_CONTEXT_CHANGED)");
            String place = intent.getStringExtra("key_place");
            // Any value other than home or office, including a missing extra, maps to
            // PLACE_OUTSIDE. The place is stored before updateAll so the redraw uses it.
            if("home".equals(place)) {
                mStatusHolder.setPlace(StatusHolder.PLACE_HOME);
            } else if ("office".equals(place)) {
                mStatusHolder.setPlace(StatusHolder.PLACE_OFFICE);
            } else {
                mStatusHolder.setPlace(StatusHolder.PLACE_OUTSIDE);
            }
            Log.i(TAG, "start mWorker.updateAll()");
            mWorker.updateAll();
            Log.i(TAG, "finish mWorker.updateAll()");
        } else if (action != null && action.equals(Constants.ACTION_REFRESH)) {
            //refresh all
            mWorker.updateAll();
        } else if (action != null && action.equals(Constants.ACTION_CLICK_APP)) {
            Bundle b = intent.getExtras();
            // A bundle without a position reads as 0 and passes this check.
            if (b!=null && b.getInt(Constants.KEY_POSITION) < VIEW_SIZE_ONE_ROW){
                String packageName = b.getString(Constants.KEY_PACKAGE_NAME);
                //start app
                PackageManager pm = context.getPackageManager();
                // Returns null when the package has no launchable activity or is not installed,
                // and in that case the click does nothing.
                Intent i = pm.getLaunchIntentForPackage(packageName);
                if (i != null) {
                    Log.i(TAG, "Trying to start " + packageName
                            + " " + i.getComponent().toString());
                    // The component set by getLaunchIntentForPackage still picks the target after
                    // the package field is cleared.
                    i.setPackage(null);
                    context.startActivity(i);
                }
            }
        } else if (action != null && action.equals(
                Constants.ACTION_CLICK_BROWSER)){
            Bundle b = intent.getExtras();
            if (b!=null && b.getInt(Constants.KEY_POSITION) < VIEW_SIZE_ONE_ROW){
                String url = b.getString(Constants.KEY_URL);
                Intent viewIntent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse(url));
                // Starting an activity from a receiver's context requires a new task.
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(viewIntent);
            }
        } else if (action != null && action.equals(
                Constants.ACTION_CLICK_CALENDAR)) {
            Bundle b = intent.getExtras();
            if (b != null) {
                String calendarDate = b.getString(Constants.KEY_CALENDAR_DATA);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The calendar extra is parsed as the event URI and typed as a single calendar
                // event item.
                viewIntent.setDataAndType(Uri.parse(calendarDate), "vnd.android.cursor.item/event");
                context.startActivity(viewIntent);
            }

        } else {
            // Unhandled actions, including the standard widget update, go to the base class, which
            // dispatches them to onUpdate and the other lifecycle callbacks.
            super.onReceive(context, intent);
        }
    }
}
