package com.intel.awareness.AwareHub.SceneWidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.SceneWidget.usage.CalendarUsage;

import java.util.ArrayList;

/**
 * Supplies the rows of the calendar collection widget. The event list is replaced each time
 * onDataSetChanged runs.
 */
class CalendarViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "CalendarViewsFactory";
    static final int WIDGET_UPDATE_THROTTLE = 500;
    private Cursor mCursorNews;
    private Context mContext;
    private int mAppWidgetId;
    private ArrayList<CalendarUsage.CalendarBlock> mCalendars;
    private CalendarUsage mCalendarUsage;

    public CalendarViewsFactory(Context context, Intent intent) {
        mContext = context;
        // Falls back to INVALID_APPWIDGET_ID when the extra is absent. The id is only logged here.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        mCalendarUsage = CalendarUsage.getInstance(mContext);
        Log.i(TAG, "appwidget " + mAppWidgetId);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        /* In onDestroy() you should tear down anything that was setup for your
         * data source, eg. cursors, connections, etc. */
        if (mCursorNews != null) {
            mCursorNews.close();
        }
    }

    @Override
    public int getCount() {
        // mCalendars is assigned only in onDataSetChanged, so this relies on that having run
        // before the first count.
        Log.i(TAG, "getCount " + mCalendars.size());
        return mCalendars.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Log.d(TAG, "getViewAt " + position);

        /* We construct a remote views item based on our widget item xml file,
        and set the values. */
        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.calendar_item);
        rv.setTextViewText(R.id.calendar_item_title,
                mCalendars.get(position).mCalendarEventItem);
        rv.setTextViewText(R.id.calendar_item_time,
                mCalendars.get(position).mCalendarEventTime);

        /* Next, we set a fill-intent which will be used to fill-in the pending intent template
        which is set on the collection view. */
        Intent fillInIntent = new Intent();
        // Every row opens the same calendar activity. Rows differ only by the event data in the
        // extras.
        ComponentName calendarComponent = new ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity");
        fillInIntent.setComponent(calendarComponent);

        Bundle extras = new Bundle();
        // The event data travels as its string form under KEY_CALENDAR_DATA.
        extras.putString(Constants.KEY_CALENDAR_DATA, mCalendars.get(position).mCalendarEventData.toString());
        fillInIntent.putExtras(extras);
        Log.i(TAG, "intent:" + fillInIntent);
        // This is merged into the pending intent template set on the collection view, so a click
        // on a row fires the template with these extras.
        rv.setOnClickFillInIntent(R.id.calendar_item, fillInIntent);
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so an id names whatever event sits at that position after a
        // refresh.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        Log.i(TAG, "onDateSetChanged");
        /* This is triggered when you call AppWidgetManager notifyAppWidgetViewDataChanged
         * on the collection view corresponding to this factory. You can do heaving lifting in
         * here, synchronously. The widget will remain in its current state while work is
         * being done here, so you don't need to worry about locking up the widget. */
        mCalendars = mCalendarUsage.getDisplayCalendar("", true);
    }
}
