/*
 * Runs each IAwareHubService call on a background thread by wrapping it in its own AsyncTask
 * subclass, then hands the result back on the UI thread. Every task keeps the service given to its
 * constructor, makes at most one service call in doInBackground, logs the outcome, and passes the
 * result from onPostExecute to a postExecute hook that does nothing until a caller overrides it. A
 * missing service or a RemoteException becomes the failure value of the task's result type: false,
 * null or 0. Tasks that take an argument read only params[0], so execute must be given at least
 * one value. The history task with a lock holds a caller-supplied String monitor around its fetch.
 */
package com.intel.awareness.AwareHub.SettingPanel;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.Service.SituationCategory;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;
import com.intel.awareness.AwareHub.Service.SituationHistory;

import java.util.HashMap;

public class AsyncTasks {
    /**
     * Shared log tag for every nested task, so all their messages appear under one tag.
     */
    private final static String TAG = "AsyncTasks";

    /**
     * Removes the situation category whose id is passed to execute; the result is true only when
     * the service reports that the removal succeeded.
     */
    public static class TaskDeleteSituationCategory extends AsyncTask<Integer, Void, Boolean> {
        /**
         * Binder interface used for the call; it may be null, in which case no call is made.
         */
        private IAwareHubService mService;

        /**
         * Override point for the caller; it gets the doInBackground result on the UI thread
         * because onPostExecute calls it, and by default it does nothing.
         */
        protected void postExecute(Boolean result) {
        };

        /* Constructor */
        public TaskDeleteSituationCategory(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Starts false so that a null service yields false without any log line.
            boolean ret = false;

            if (mService != null) {
                try {
                    // Only the first id is used; calling execute with no arguments leaves params
                    // empty and this index throws.
                    ret = mService.removeSituationCategory(params[0]);
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    // A RemoteException returns false at once, so the caller sees the same value
                    // as a refusal from the service and only the log tells them apart.
                    return false;
                }

                if (ret) {
                    Log.i(TAG, "Delete SituationCategory Succeeded");
                } else {
                    Log.e(TAG, "Delete SituationCategory Failed");
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Delegating here lets callers override postExecute instead of the AsyncTask callback
            // itself.
            postExecute(result);
        }
    }

    /**
     * Same flow as TaskDeleteSituationCategory, but asks the service to disable the category with
     * the given id; true means the service accepted it.
     */
    public static class TaskDisableSituationCategory extends AsyncTask<Integer, Void, Boolean> {
        private IAwareHubService mService;

        protected void postExecute(Boolean result) {
        };

        /* Constructor */
        public TaskDisableSituationCategory(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean ret = false;

            if (mService != null) {
                try {
                    ret = mService.disableSituationCategory(params[0]);
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return false;
                }

                if (ret) {
                    Log.i(TAG, "Disable SituationCategory Succeeded");
                } else {
                    Log.e(TAG, "Disable SituationCategory Failed");
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            postExecute(result);
        }
    }

    /**
     * Enable counterpart of TaskDisableSituationCategory; it takes one category id and yields the
     * service's boolean answer.
     */
    public static class TaskEnableSituationCategory extends AsyncTask<Integer, Void, Boolean> {
        private IAwareHubService mService;

        protected void postExecute(Boolean result) {
        };

        /* Constructor */
        public TaskEnableSituationCategory(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean ret = false;

            if (mService != null) {
                try {
                    ret = mService.enableSituationCategory(params[0]);
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return false;
                }

                if (ret) {
                    Log.i(TAG, "Enable SituationCategory Succeeded");
                } else {
                    Log.e(TAG, "Enable SituationCategory Failed");
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            postExecute(result);
        }
    }

    /**
     * Sends a SituationCategory to the service and yields whatever category object the service
     * returns, or null on failure.
     */
    public static class TaskSetSituationCategory extends
            AsyncTask<SituationCategory, Void, SituationCategory> {

        private IAwareHubService mService;

        protected void postExecute(SituationCategory result) {
        };

        /* Constructor */
        public TaskSetSituationCategory(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected SituationCategory doInBackground(SituationCategory... params) {
            // Null is the failure value for a null service, a RemoteException and a service that
            // returns nothing alike.
            SituationCategory ret = null;

            if (mService != null) {
                try {
                    // The result is the object returned by the service, not params[0].
                    ret = mService.setSituationCategory(params[0]);
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return null;
                }

                if (ret != null) {
                    Log.i(TAG, "Set SituationCategory Succeeded");
                } else {
                    Log.e(TAG, "Set SituationCategory Failed");
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(SituationCategory result) {
            postExecute(result);
        }
    }

    /**
     * Removes the situation descriptor with the given id, with the same boolean result as the
     * category delete task.
     */
    public static class TaskDeleteSituation extends AsyncTask<Integer, Void, Boolean> {
        private IAwareHubService mService;

        protected void postExecute(Boolean result) {
        };

        /* Constructor */
        public TaskDeleteSituation(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean ret = false;

            if (mService != null) {
                try {
                    ret = mService.removeSituation(params[0]);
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

    /**
     * Disables one situation descriptor by id; false covers a null service, a RemoteException and
     * a refusal alike.
     */
    public static class TaskDisableSituation extends AsyncTask<Integer, Void, Boolean> {
        private IAwareHubService mService;

        protected void postExecute(Boolean result) {
        };

        /* Constructor */
        public TaskDisableSituation(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean ret = false;

            if (mService != null) {
                try {
                    ret = mService.disableSituation(params[0]);
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return false;
                }

                if (ret) {
                    Log.i(TAG, "Disable Situation Descriptor Succeeded");
                } else {
                    Log.e(TAG, "Disable Situation Descriptor Failed");
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            postExecute(result);
        }
    }

    /**
     * Enables one situation descriptor by id, mirroring TaskDisableSituation.
     */
    public static class TaskEnableSituation extends AsyncTask<Integer, Void, Boolean> {
        private IAwareHubService mService;

        protected void postExecute(Boolean result) {
        };

        /* Constructor */
        public TaskEnableSituation(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean ret = false;

            if (mService != null) {
                try {
                    ret = mService.enableSituation(params[0]);
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return false;
                }

                if (ret) {
                    Log.i(TAG, "Enable Situation Descriptor Succeeded");
                } else {
                    Log.e(TAG, "Enable Situation Descriptor Failed");
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            postExecute(result);
        }
    }

    /**
     * Stores a SituationDescriptor through the service and yields the descriptor the service
     * returns; null means the call failed or was not made.
     */
    public static class TaskSetSituation extends
            AsyncTask<SituationDescriptor, Void, SituationDescriptor> {

        private IAwareHubService mService;

        protected void postExecute(SituationDescriptor result) {
        };

        /* Constructor */
        public TaskSetSituation(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected SituationDescriptor doInBackground(SituationDescriptor... params) {
            // Stays null when mService is null, so no log line is written in that case.
            SituationDescriptor ret = null;

            if (mService != null) {
                try {
                    ret = mService.setSituationDescriptor(params[0]);
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return null;
                }

                if (ret != null) {
                    Log.i(TAG, "Set Situation Descriptor Succeeded");
                } else {
                    Log.e(TAG, "Set Situation Descriptor Failed");
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(SituationDescriptor result) {
            postExecute(result);
        }
    }

    /**
     * Fetches every situation descriptor keyed by Integer; it takes no arguments, so execute() may
     * be called empty.
     */
    public static class TaskGetSituations extends
            AsyncTask<Void, Void, HashMap<Integer, SituationDescriptor>> {
        private IAwareHubService mService;

        protected void postExecute(HashMap<Integer, SituationDescriptor> result) {
        };

        /* Constructor */
        public TaskGetSituations(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected HashMap<Integer, SituationDescriptor> doInBackground(Void... params) {
            HashMap<Integer, SituationDescriptor> situationDescriptors = null;
            if (mService != null) {
                try {
                    // The cast needs the returned object to be a HashMap; its key and value types
                    // are not checked here, so a mismatch would surface only where entries are
                    // read.
                    situationDescriptors = (HashMap<Integer, SituationDescriptor>) mService
                            .getSituationDescriptors();
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return null;
                }

                if (situationDescriptors != null) {
                    // The logged size is the number of descriptors; an empty map still counts as
                    // success.
                    Log.i(TAG,
                            "Got " + situationDescriptors.size() + " Situations From Aware Hub Service");
                } else {
                    Log.e(TAG, "Got Situations From Aware Hub Service Failed");
                }
            }

            return situationDescriptors;
        }

        @Override
        protected void onPostExecute(HashMap<Integer, SituationDescriptor> result) {
            postExecute(result);
        }
    }

    /**
     * Same as TaskGetSituations but for situation categories, keyed by Integer.
     */
    public static class TaskGetSituationCategories extends
            AsyncTask<Void, Void, HashMap<Integer, SituationCategory>> {
        private IAwareHubService mService;

        protected void postExecute(HashMap<Integer, SituationCategory> result) {
        };

        /* Constructor */
        public TaskGetSituationCategories(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected HashMap<Integer, SituationCategory> doInBackground(Void... params) {
            HashMap<Integer, SituationCategory> situationCategories = null;
            if (mService != null) {
                try {
                    situationCategories = (HashMap<Integer, SituationCategory>) mService
                            .getSituationCategories();
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return null;
                }

                if (situationCategories != null) {
                    Log.i(TAG,
                            "Got " + situationCategories.size() + " Situation Categories From Aware Hub Service");
                } else {
                    Log.e(TAG, "Got Situation Categories From Aware Hub Service Failed");
                }
            }

            return situationCategories;
        }

        @Override
        protected void onPostExecute(HashMap<Integer, SituationCategory> result) {
            postExecute(result);
        }
    }

    /**
     * Fetches all plugin descriptors keyed by Integer; null means the call failed or the service
     * was null, while an empty map means the service listed no plugins.
     */
    public static class TaskGetPlugins extends
            AsyncTask<Void, Void, HashMap<Integer, PluginDescriptor>> {
        private IAwareHubService mService;

        protected void postExecute(HashMap<Integer, PluginDescriptor> result) {
        };

        /* Constructor */
        public TaskGetPlugins(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected HashMap<Integer, PluginDescriptor> doInBackground(Void... params) {
            HashMap<Integer, PluginDescriptor> pluginDescriptors = null;
            if (mService != null) {
                try {
                    pluginDescriptors = (HashMap<Integer, PluginDescriptor>) mService.getAllPlugins();
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return null;
                }

                if (pluginDescriptors != null) {
                    Log.i(TAG,
                            "Got " + pluginDescriptors.size() + " Plugins From Aware Hub Service");
                } else {
                    Log.e(TAG, "Got Plugins From Aware Hub Service Failed");
                }
            }

            return pluginDescriptors;
        }

        @Override
        protected void onPostExecute(HashMap<Integer, PluginDescriptor> result) {
            postExecute(result);
        }
    }

    /**
     * Carries the monitor object for TaskGetSituationHistoryWithLock through the AsyncTask varargs
     * parameter.
     */
    public static class GetSituationHistoryWithLockInput {
        /**
         * Private, yet the task reads it directly because both classes are nested in AsyncTasks.
         */
        private String mLock;

        public GetSituationHistoryWithLockInput(String lock) {
            mLock = lock;
        }
    }

    /**
     * Fetches the situation history while holding the caller's lock, so other code that
     * synchronizes on the same String instance cannot run at the same time as this fetch.
     */
    public static class TaskGetSituationHistoryWithLock extends
            AsyncTask<GetSituationHistoryWithLockInput, Void, HashMap<Integer, SituationHistory>> {
        private IAwareHubService mService;

        protected void postExecute(HashMap<Integer, SituationHistory> result) {
        };

        /* Constructor */
        public TaskGetSituationHistoryWithLock(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected HashMap<Integer, SituationHistory> doInBackground(
                GetSituationHistoryWithLockInput... params) {
            HashMap<Integer, SituationHistory> situationHistory = null;

            // The lock is taken only when there is a service to call; with a null service the
            // method returns null without synchronizing.
            if (mService != null) {
                // Locking goes by object identity: two Strings with equal text exclude each other
                // only if they are the same instance, such as the same literal. A null lock throws
                // here before any call is made.
                synchronized (params[0].mLock) {
                    try {
                        situationHistory = (HashMap<Integer, SituationHistory>) mService
                                .getSituationHistory();
                    } catch (RemoteException e) {
                        Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                        return null;
                    }

                    if (situationHistory != null) {
                        Log.i(TAG,
                                "Got " + situationHistory.size() + " History Items From Aware Hub Service");
                    } else {
                        Log.e(TAG, "Got History Item From Aware Hub Service Failed");
                    }
                }
            }
            return situationHistory;
        }

        @Override
        protected void onPostExecute(HashMap<Integer, SituationHistory> result) {
            postExecute(result);
        }
    }

    /**
     * Same history fetch as TaskGetSituationHistoryWithLock, without any locking.
     */
    public static class TaskGetSituationHistory extends
            AsyncTask<Void, Void, HashMap<Integer, SituationHistory>> {
        private IAwareHubService mService;

        protected void postExecute(HashMap<Integer, SituationHistory> result) {
        };

        /* Constructor */
        public TaskGetSituationHistory(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected HashMap<Integer, SituationHistory> doInBackground(Void... params) {
            HashMap<Integer, SituationHistory> situationHistory = null;
            if (mService != null) {
                try {
                    situationHistory = (HashMap<Integer, SituationHistory>) mService
                            .getSituationHistory();
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return null;
                }

                if (situationHistory != null) {
                    Log.i(TAG,
                            "Got " + situationHistory.size() + " History Items From Aware Hub Service");
                } else {
                    Log.e(TAG, "Got History Item From Aware Hub Service Failed");
                }
            }

            return situationHistory;
        }

        @Override
        protected void onPostExecute(HashMap<Integer, SituationHistory> result) {
            postExecute(result);
        }
    }

    /**
     * Asks the service to delete all situation history and yields the number of rows it reports
     * removed.
     */
    public static class TaskDeleteAllSituationHistory extends AsyncTask<Void, Void, Integer> {
        private IAwareHubService mService;

        protected void postExecute(Integer result) {
        };

        /* Constructor */
        public TaskDeleteAllSituationHistory(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // 0 is also returned for a null service and for a RemoteException, so a caller cannot
            // tell those apart from a delete that removed nothing.
            int ret = 0;

            if (mService != null) {
                try {
                    ret = mService.removeAllSituationHistory();
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return 0;
                }

                Log.i(TAG, "Number of rows affected to delete ALL situation history is " + ret);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            postExecute(result);
        }
    }

    /**
     * Deletes history for the id passed to execute and yields the affected row count, with 0 on
     * failure as in TaskDeleteAllSituationHistory.
     */
    public static class TaskDeleteSituationHistory extends AsyncTask<Integer, Void, Integer> {
        private IAwareHubService mService;

        protected void postExecute(Integer result) {
        };

        /* Constructor */
        public TaskDeleteSituationHistory(IAwareHubService service) {
            mService = service;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            int ret = 0;

            if (mService != null) {
                try {
                    ret = mService.removeSituationHistory(params[0]);
                } catch (RemoteException e) {
                    Log.e(TAG, "Invoking Aware Hub Service Interface Failed " + e.getMessage());
                    return 0;
                }

                Log.i(TAG, "Number of rows affected to delete situation history is " + ret);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            postExecute(result);
        }
    }
}
