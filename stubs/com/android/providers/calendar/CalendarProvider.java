// Stand-in for the system calendar provider (authority com.android.calendar), which the host
// lacks: keeps in SQLite the events a run inserts (content://com.android.calendar/events: title,
// dtstart, dtend, eventTimezone) and answers instances/when/<begin>/<end> with one instance per
// event overlapping that range (event_id, title, eventTimezone, begin, end), no recurrence, under
// the caller's selection and sort order.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProvider extends ContentProvider {

    private static final String EVENTS = "events";
    private static final String INSTANCES = "(SELECT _id AS event_id, title, eventTimezone,"
            + " dtstart AS begin, dtend AS end FROM events)";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // no name: the database lives in memory as long as the provider
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!EVENTS.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Values are stored as given, with no check, unlike the platform provider, which refuses
        // an event without calendar_id, dtstart, eventTimezone and dtend or duration.
        long id = mHelper.getWritableDatabase().insert(EVENTS, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table;
        if (path.size() == 4 && "instances".equals(path.get(0)) && "when".equals(path.get(1))) {
            table = INSTANCES;
            // the instances overlapping the range, then the caller's selection
            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(Long.parseLong(path.get(3))));
            args.add(String.valueOf(Long.parseLong(path.get(2))));
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            selection = "(begin <= ? AND end >= ?)"
                    + (selection == null ? "" : " AND (" + selection + ")");
            selectionArgs = args.toArray(new String[args.size()]);
        } else if (path.size() == 1 && EVENTS.equals(path.get(0))) {
            table = EVENTS;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changing or removing events throws here, unlike the platform provider.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
