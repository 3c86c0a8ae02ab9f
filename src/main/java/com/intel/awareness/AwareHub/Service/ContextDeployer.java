package com.intel.awareness.AwareHub.Service;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Description: Deploys the prefetched database file found in the
 * 'assets/sources' folder into the application's databases directory.
 */

public class ContextDeployer {
    private static final String TAG = "ContextDeployer";
    private AssetManager mAssetManager;
    private static final String SOURCE_DIR_IN_ASSETS = "sources";
    private static final String DATABASE_DIR_NAME = "databases";
    private static final String DB_NAME = "awarehub.db";
    private static final String DATA_PREFIX = "/data/data/";
    private static final int BUF_LENGTH = 1024;
    private Context mAppContext;

    /**
     * Holds the application context rather than the caller's context, so an Activity is not kept
     * alive by this object.
     */
    public ContextDeployer(Context ctx) {
        mAppContext = ctx.getApplicationContext();
        mAssetManager = mAppContext.getAssets();
    }

    /**
     * Copies the single file under assets/sources into databases/, once per distinct source file
     * name. Any failure is logged and deploy() returns without throwing.
     */
    public void deploy() {
        /** Destination */
        File databaseDir = mAppContext.getDatabasePath(DB_NAME).getParentFile();

        String destDirPath = databaseDir.getPath();

        /** Database Directory doesn't exist? Create */
        if (!databaseDir.exists()) {
            Log.i(TAG, "Creating Directory " + destDirPath);

            // mkdir() creates only the last level, so the app's data folder must already exist.
            if (!databaseDir.mkdir()) {
                Log.e(TAG,
                        "Create Directory " + destDirPath + " Failed");
                return;
            }
        }

        /* Source */
        BufferedInputStream input = null;
        BufferedOutputStream outputTag = null;
        BufferedOutputStream outputDB = null;
        byte[] buf = new byte[BUF_LENGTH];
        int length = 0;
        // The tag file being written; left set only when the copy did not finish.
        File partialTag = null;

        try {
            String[] fileNameList = mAssetManager.list(SOURCE_DIR_IN_ASSETS);

            /** Exactly one file is expected under the source directory */
            if (fileNameList.length != 1) {
                Log.e(TAG, "Put just one file under assets/sources folder!");
                return;
            }

            /** Go through all available db file in asset folder */
            for (int i = 0; i < fileNameList.length; i++) {
                // The tag file is named after the source, so a source called awarehub.db would
                // make both output streams write to the same file.
                if (fileNameList[i].equals(DB_NAME)) {
                    Log.e(TAG,
                            "Hey, the db file shouldn't be named as "
                                    + DB_NAME
                                    + ", should name to awarehub1.db");
                    /** Stop deploying right away, works for first found file */
                    return;
                }
                File destTagFile = new File(databaseDir, fileNameList[i]);
                File destDBFile = new File(databaseDir, DB_NAME);

                /** The tag file marks this source as already deployed */
                if (destTagFile.exists()) {
                    Log.i(TAG, destTagFile.getAbsolutePath()
                            + " exist, no need to deploy");
                    continue;
                }

                Log.d(TAG, "Deploying " + fileNameList[i]);

                // Clears the directory so that the old database and old tag files are removed.
                // Subdirectories that are not empty fail to delete, and that is only logged.
                Log.d(TAG, "First clean");
                File fl[] = databaseDir.listFiles();
                if (fl != null) {
                    for (File f : fl) {
                        if (f.delete()) {
                            Log.d(TAG, "Deleted " + f.getAbsolutePath());
                        } else {
                            Log.d(TAG, "Failed to delete " + f.getAbsolutePath());
                        }
                    }
                }

                input = new BufferedInputStream(mAssetManager
                        .open(SOURCE_DIR_IN_ASSETS + "/" + fileNameList[i]));
                partialTag = destTagFile;
                outputTag = new BufferedOutputStream(new FileOutputStream(
                        destTagFile));
                outputDB = new BufferedOutputStream(new FileOutputStream(
                        destDBFile));

                // read() returns -1 at end of stream. Both outputs get the same bytes, so the tag
                // file is a full copy of the database.
                while ((length = input.read(buf)) > 0) {
                    outputTag.write(buf, 0, length);
                    outputDB.write(buf, 0, length);
                }

                outputTag.flush();
                outputDB.flush();
                partialTag = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            /** Close Stream */
            if (outputTag != null) {
                try {
                    outputTag.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (outputDB != null) {
                try {
                    outputDB.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A partial tag file would mark the source as deployed; without it the next call
            // deploys again.
            if (partialTag != null) {
                partialTag.delete();
            }
        }
    }
}
