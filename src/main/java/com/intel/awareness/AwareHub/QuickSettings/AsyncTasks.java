/*
 * Runs the Aware Hub service's remove and set calls, which take a key, off the main thread, each
 * as an AsyncTask fed a small parameter holder. Only the first parameter given to execute is used.
 * With a null service, a task returns false or null without calling anything, and a
 * RemoteException is logged and turned into that same result. onPostExecute forwards the result to
 * postExecute, an empty protected hook that subclasses can override.
 */
package com.intel.awareness.AwareHub.QuickSettings;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;

public class AsyncTasks {
    private static final String TAG = "QSAsyncTask";

    /**
     * Holds the descriptor to store and the key sent along with it.
     */
    public static class SetSituationWithKeyParam {
        public SituationDescriptor mSD;
        public String mKey;
    }

    public static class DeleteSituationWithKeyParam {
    	public Integer mDBId;
        public String mKey;
    }

    public static class TaskDeleteSituationWithKey extends AsyncTask<DeleteSituationWithKeyParam, Void, Boolean> {

        private IAwareHubService mService;

        /**
         * Empty by default; an override receives whether the service reported that the removal
         * succeeded.
         */
        protected void postExecute(Boolean result) {
        }

        public TaskDeleteSituationWithKey(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected Boolean doInBackground(DeleteSituationWithKeyParam... params) {
            Boolean ret = false;
            if (mService != null) {
                try {
                    ret = mService.removeSituationWithKey(params[0].mDBId, params[0].mKey);
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return false;
                }
                if (ret) {
                    Log.i(TAG, "Delete Situation Descriptor Succeeded");
                } else {
                    Log.e(TAG, "Delete Situation Descriptor Failed");
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            postExecute(result);
        }
    }

    public static class TaskSetSituationWithKey extends AsyncTask<SetSituationWithKeyParam, Void, SituationDescriptor> {

        private IAwareHubService mService;

        /**
         * Empty by default; an override receives the descriptor the service returned, or null on
         * failure.
         */
        protected void postExecute(SituationDescriptor result) {
        };

        public TaskSetSituationWithKey(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected SituationDescriptor doInBackground(SetSituationWithKeyParam... params) {
            SituationDescriptor sd = null;
            if(mService != null) {
                try {
                    sd = mService.setSituationDescriptorWithKey(params[0].mSD, params[0].mKey);
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return null;
                } catch (NullPointerException e) {
                    Log.i(TAG, "setSituationDescriptorWithKey Failed, NullPointerException in IAwareHubService " + e.getMessage());
                    return null;
                }

                if(sd != null) {
                    Log.i(TAG, "Set Situation Descriptor Succeeded");
                } else {
                    Log.e(TAG, "Set Situation Descriptor Failed");
                }
            }
            return sd;
        }

        @Override
        protected void onPostExecute(SituationDescriptor result) {
            postExecute(result);
        }
    }
}
