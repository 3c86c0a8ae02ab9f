// Stand-in for the old browser's bookmarks provider (content://browser/bookmarks, gone from the
// platform since Android 6): keeps in SQLite the rows a run inserts (url, visits, date, bookmark,
// title, favicon, ...) and answers queries on them with the caller's projection, selection and
// sort order.
package com.android.browser.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class BrowserProvider extends ContentProvider {

    private static final String BOOKMARKS = "bookmarks";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // With no name the database is held in memory and its rows go with the provider, unlike
        // the platform provider, which keeps bookmarks in a file.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
                        + " visits INTEGER DEFAULT 0, date INTEGER, bookmark INTEGER DEFAULT 0,"
                        + " title TEXT, favicon BLOB, thumbnail BLOB, touch_icon BLOB,"
                        + " user_entered INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = mHelper.getWritableDatabase().insert(BOOKMARKS, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        check(uri);
        return mHelper.getReadableDatabase().query(BOOKMARKS, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    /**
     * Only the bare bookmarks path passes here, so bookmarks/<id> URIs, which the platform
     * provider accepted, throw.
     */
    private static void check(Uri uri) {
        if (uri.getPathSegments().size() != 1 || !BOOKMARKS.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
