/*
 * Collects web entries for a scene. getTopBrowserUsage ranks per-place browser history from the
 * context service by total time and turns the first top entries into BrowserBlocks with a title
 * and URL but no bitmap. When history is skipped or gives fewer than top entries, rows from the
 * browser bookmarks provider that are bookmarks with a stored icon blob fill the rest, with the
 * icon decoded into the block's bitmap. getInstance shares one instance that keeps the first
 * Context and its ContentResolver.
 */
package com.intel.awareness.AwareHub.SceneWidget.usage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Browser;
import android.util.Log;

import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.Historical;

import java.util.ArrayList;

public final class BrowserUsage {
    private ContentResolver mResolver;

    private static final String TAG = "BrowserUsage";
    private Context mContext = null;
    private Accessor mAccessor = null;
    private Historical mHistorical = null;

    private static BrowserUsage sInstance = null;

    private BrowserUsage(Context context) {
        this.mContext = context;
        mResolver = mContext.getContentResolver();
    }

    public static BrowserUsage getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new BrowserUsage(context);
        }
        return sInstance;
    }

    /**
     * mBitmap stays null for history entries and is decoded from the bookmark row's blob for
     * fill-ins.
     */
    public static class BrowserBlock {
        public Bitmap mBitmap;
        public String mTitle;
        public String mUrl;
    }

    /**
     * Returns at most top blocks. count is raised before each candidate and lowered when a
     * candidate is rejected, so it tracks blocks added, and the fill phase runs unless history
     * filled every slot and hit the break. A top of zero or less yields an empty list.
     */
    public ArrayList<BrowserBlock> getTopBrowserUsage(String place, int top, boolean useStub) {
        ArrayList<BrowserBlock> ret = new ArrayList<BrowserBlock>();
        int count = 0;
        boolean useBookmark = true;

        if (!useStub) {
            try {
                // Rebuilt on every non-stub call; on CFException, mHistorical keeps its earlier
                // value, which is null before any success.
                mAccessor = new Accessor(mContext.getApplicationContext());
                mHistorical = mAccessor.getHistoricalInterface();
            } catch (CFException e) {
                e.printStackTrace();
            }

            if (mHistorical != null) {
                ArrayList<HistoricalHelperForScene.BrowserHistory> list = HistoricalHelperForScene.getBrowserHistoryForScene(mHistorical, place);
                   
                Log.i(TAG, "size " + list.size());

                // sort it, a bubble sort
                for (int i=0; i<list.size(); i++) {
                    // Descending bubble sort by mTotalTime; after pass i, slot i is final, and
                    // equal times keep their history order. Example: [20, 90, 40] becomes [90, 20,
                    // 40], then [90, 40, 20].
                    for (int j=list.size()-1; j>i; j--) {
                        if (list.get(j).mTotalTime > list.get(j-1).mTotalTime) {
                            // swap
                            HistoricalHelperForScene.BrowserHistory temp = list.get(j);
                            list.set(j, list.get(j-1));
                            list.set(j-1, temp);
                        }
                    }
                    Log.i(TAG, "after sort with mTotalTime" + i + list.get(i).mUri + " " + list.get(i).mTotalTime);
                }

                for (HistoricalHelperForScene.BrowserHistory history : list) {
                    if (++count > top) {
                        break;
                    }
                    BrowserBlock bu = new BrowserBlock();
                    // History entries carry no icon.
                    bu.mBitmap = null;
                    bu.mTitle = history.mTitle;
                    bu.mUrl = history.mUri;
                    ret.add(bu);
                }
            }
        }

        // fill up from the browser bookmarks when the stub is requested or
        // fewer than top entries came from the history
        if (useStub || count <= top) {
            Log.i(TAG, "useStub");
            // With no selection or sort order, rows come in the provider's order; the indices 0 to
            // 6 read below follow the HISTORY_PROJECTION column order.
            Cursor cur = mResolver.query(Browser.BOOKMARKS_URI, Browser.HISTORY_PROJECTION, null, null, null);

            if (null != cur) {
                if (cur.moveToFirst() && cur.getCount() > 0) {
                    while (cur.isAfterLast() == false) {
                        // Get URL column in the url history listing
                        int hisId = cur.getInt(0);
                        String url = cur.getString(1);
                        int hisCount = cur.getInt(2);
                        int date = cur.getInt(3);
                        int bookmark = cur.getInt(4);
                        String title = cur.getString(5);
                        byte[] blob = cur.getBlob(6);

                        // Example: top=3 with one history block gives count=1. A non-bookmark row
                        // lifts count to 2 and back to 1, two bookmarks with icons bring it to 3,
                        // and the next row makes 4 and breaks, giving 3 blocks.
                        if (++count > top) {
                            break;
                        }

                        // Only rows flagged as bookmarks that carry an icon blob become blocks;
                        // any other row gives its slot back.
                        if (useBookmark) {
                            if (bookmark == 1 && blob != null) {
                                // we only want the bookmarks
                                BrowserBlock bu = new BrowserBlock();
                                // decodeByteArray returns null for data it cannot decode, so
                                // mBitmap can still be null here.
                                bu.mBitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                                bu.mTitle = title;
                                bu.mUrl = url;
                                ret.add(bu);
                            } else {
                                --count;
                            }
                        } else {
                            BrowserBlock bu = new BrowserBlock();
                            if (null != blob) {
                                bu.mBitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                            }
                            bu.mTitle = title;
                            bu.mUrl = url;
                            ret.add(bu);
                        }
                        cur.moveToNext();
                    }
                }
                // Runs after the rows run out and after the break alike, so the cursor is closed
                // on both paths.
                if (null != cur) {
                    cur.close();
                    cur = null;
                }
            }
        }
        return ret;
    }
}
