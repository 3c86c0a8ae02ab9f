/*
 * Lists today's calendar events, or tomorrow's when the shared StatusHolder reports the
 * prepare-for-bed time of day. Each event becomes a CalendarBlock with its start time as HH:mm,
 * its title and an event content URI. getDisplayCalendar queries CalendarContract instances over a
 * window from one day before to two days after now, narrows the result to one local calendar day,
 * and sorts it by begin time. The query runs only when useStub is set; otherwise the list comes
 * back empty.
 */
package com.intel.awareness.AwareHub.SceneWidget.usage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;

import com.intel.awareness.AwareHub.SceneWidget.StatusHolder;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public final class CalendarUsage {
    private ContentResolver mResolver;

    private static final String TAG = "CalendarUsage";
    /**
     * The index constants below refer to positions in this array: 0 for the id, 1 for the title
     * and 3 for the begin time.
     */
    public static final String[] EVENT_PROJECTION = new String[] { CalendarContract.Instances.EVENT_ID, // 0
            CalendarContract.Instances.TITLE, // 1
            CalendarContract.Instances.EVENT_TIMEZONE, // 2
            CalendarContract.Instances.BEGIN, // 3
    };
    private static final int PROJECTION_ID = 0;
    private static final int PROJECTION_TITLE = 1;
    private static final int PROJECTION_DTSTART = 3;
    /**
     * Read on every call, so the chosen day follows the current time-of-day state.
     */
    StatusHolder mStatusHolder = StatusHolder.getInstance();
    private Context mContext = null;

    private static CalendarUsage sInstance = null;

    private CalendarUsage(Context context) {
        this.mContext = context;
        mResolver = mContext.getContentResolver();
    }

    public static CalendarUsage getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new CalendarUsage(context);
        }
        return sInstance;
    }

    public static class CalendarBlock {
        public String mCalendarEventTime;
        public String mCalendarEventItem;
        public Uri mCalendarEventData;
    }

    /**
     * Returns blocks in ascending begin order. place plays no part in the query.
     */
    public ArrayList<CalendarBlock> getDisplayCalendar(String place, boolean useStub) {
        ArrayList<CalendarBlock> ret = new ArrayList<CalendarBlock>();

        if (useStub) {
            String selection;
            String sortOrder;

            Uri uri;

            long now = System.currentTimeMillis();
            // Example: at 15:00 the window runs from yesterday 15:00 to the day after tomorrow
            // 15:00. That covers both today's and tomorrow's midnight-to-midnight ranges used by
            // the selection.
            long begin = now - DateUtils.DAY_IN_MILLIS;
            long end = now + (DateUtils.DAY_IN_MILLIS * 2);
            uri = Uri.withAppendedPath(CalendarContract.Instances.CONTENT_URI, begin + "/" + end);

            Calendar currentCal = Calendar.getInstance();
            // Clearing hour, minute, second and millisecond gives today's local midnight in the
            // default time zone.
            currentCal.set(Calendar.HOUR_OF_DAY, 0);
            currentCal.set(Calendar.MINUTE, 0);
            currentCal.set(Calendar.SECOND, 0);
            currentCal.set(Calendar.MILLISECOND, 0);
            if (mStatusHolder.getTimeOfDay() == StatusHolder.TIME_OF_DAY_PREPARE_FOR_BED) {
                // for time-of-day state 10, show the next day's calendar events
                currentCal.add(Calendar.DATE, 1);
                // The range runs from tomorrow's midnight to the midnight after it.
                long nextDateStart = currentCal.getTimeInMillis();
                currentCal.add(Calendar.DATE, 1);
                long nextDateEnd = currentCal.getTimeInMillis();
                // The comparisons are strict, so an instance starting exactly at midnight, or one
                // ending at or past the next midnight (crossing into the following day), is left
                // out.
                selection = "(" + CalendarContract.Instances.BEGIN + " > " + nextDateStart + ") AND (" + CalendarContract.Instances.END + " < " + nextDateEnd
                        + ")";
            } else {
                // Example: at 15:00 the range runs from today 00:00 to tomorrow 00:00.
                long currentDateStart = currentCal.getTimeInMillis();
                currentCal.add(Calendar.DATE, 1);
                long currentDateEnd = currentCal.getTimeInMillis();
                selection = "(" + CalendarContract.Instances.BEGIN + " > " + currentDateStart + ") AND (" + CalendarContract.Instances.END + " < " + currentDateEnd
                        + ")";
            }

            sortOrder = CalendarContract.Instances.BEGIN + " ASC";

            // Submit the query and get a Cursor object back.
            Cursor cur = mResolver.query(uri, EVENT_PROJECTION, selection, null, sortOrder);

            // Use the cursor to step through the returned records
            if (null != cur) {
                if (cur.moveToFirst() && cur.getCount() > 0) {
                    try {
                        while (cur.isAfterLast() == false) {
                            String eventTitle = cur.getString(PROJECTION_TITLE);
                            // The begin time is read as a string and parsed, so a null or
                            // non-numeric value throws NumberFormatException, which is handled
                            // below. java.sql.Date serves as a plain java.util.Date for
                            // formatting.
                            Date date = new Date(Long.valueOf(cur.getString(PROJECTION_DTSTART)));
                            // 24-hour time in the default time zone; a begin at 9:05 AM gives
                            // "09:05".
                            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                            String eventTime = formatter.format(date);
                            // Built from the event id, so the URI points at the event rather than
                            // at this instance of it.
                            String eventDataString = "content://com.android.calendar/events/" + cur.getString(PROJECTION_ID);
                            CalendarBlock block = new CalendarBlock();
                            block.mCalendarEventItem = eventTitle;
                            block.mCalendarEventTime = eventTime;
                            block.mCalendarEventData = Uri.parse(eventDataString);
                            ret.add(block);
                            cur.moveToNext();
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "NumberFormatException");
                        // On a parse failure, the blocks built so far are returned, and the
                        // finally block closes the cursor first.
                        return ret;
                    } finally {
                        // The finally block nulls the local cur. The check below therefore closes
                        // it only when moveToFirst failed, so each cursor is closed once.
                        if (null != cur) {
                            cur.close();
                            cur = null;
                        }
                    }
                }
            }
            if (null != cur) {
                cur.close();
                cur = null;
            }
        }
        Log.i(TAG, "get " + ret.size() + " calendar");
        return ret;
    }
}
