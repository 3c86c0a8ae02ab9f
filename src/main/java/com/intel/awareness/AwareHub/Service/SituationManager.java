/*
 * Keeps a singleton registry of runtime Situation objects built from the situation descriptors
 * that DescriptorManager holds, and turns them on and off through their trigger, state and action
 * plugins. Changes go to the descriptor first: a write goes to DescriptorManager, then the
 * matching instance is rebuilt from the stored descriptor and swapped into mSituations. When
 * building fails, the descriptor is written back or deleted. checkAndInit brings the plugin table
 * in line with installed plugins, builds every situation once and activates the enabled ones.
 * Package events become plugin inserts, updates and deletes, and pkgDead and pkgAlive park and
 * restore the situations of a package that stops running. Most public methods synchronize on the
 * manager, and the inner Situation class runs each plugin call on its own small pool with a
 * bounded wait.
 */
package com.intel.awareness.AwareHub.Service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.intel.aware.utils.L;
import com.intel.awareness.AwareHub.Plugin.IActionBase;
import com.intel.awareness.AwareHub.Plugin.IConditionHandler;
import com.intel.awareness.AwareHub.Plugin.IPlugin;
import com.intel.awareness.AwareHub.Plugin.IStateBase;
import com.intel.awareness.AwareHub.Plugin.ITriggerBase;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.PluginUtils.PluginComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The lint check being silenced flags HashMap<Integer, ...> fields, which this class uses
 * throughout for id-keyed lookups.
 */
@SuppressLint("UseSparseArrays")
public final class SituationManager {

    private static final String TAG = "SituationManager";

    /**
     * Upper bound on passes in activateAll; a situation still failing after the third pass stays
     * inactive.
     */
    private static final int ACTIVE_RETRY_TIMES = 3;
    /**
     * Milliseconds slept by activateAll after every pass, including one that activated everything,
     * so checkAndInit takes at least one second whenever something is pending activation.
     */
    private static final int RETRY_SLEEP_TIME = 1000;

    /**
     * Created on the first getInstance call; the context and condition handler passed on later
     * calls are ignored.
     */
    private static SituationManager sInstance = null;
    private Context mContext;

    private DescriptorManager mDescriptorManager;
    private InstanceManagerWrapper mInstanceManagerWrapper;
    private IConditionHandler mConditionHandler;

    /**
     * These three maps are taken once from DescriptorManager in the constructor; this class only
     * reads and iterates them and never puts into or removes from them itself.
     */
    private HashMap<Integer, SituationDescriptor> mSituationDescriptors;
    private HashMap<Integer, PluginDescriptor> mPluginDescriptors;
    private HashMap<Integer, SituationCategory> mSituationCategories;
    /**
     * Runtime instances keyed by situation descriptor id. A descriptor can lack an entry here,
     * either because building failed or because pkgDead dropped it; activateSituation then builds
     * one on demand.
     */
    private HashMap<Integer, Situation> mSituations = new HashMap<Integer, Situation>();

    /**
     * Makes the body of instantiateAll run once for the life of the singleton; it is set before
     * building starts, so a build that stops partway through is not repeated by a later call.
     */
    private boolean mInstantiated = false;

    private PluginLoader mPluginLoader;
    private PluginMechanismDetector mPluginMechanismDetector;

    //Ids of situations turned off because their package died, to be restored when it is alive again
    private ArrayList<Integer> mSituationsAffectedByConnectionLost = new ArrayList<Integer>();

    /**
     * DescriptorManager is fetched first because the three descriptor maps are read from it next;
     * the loader and detector are used later for plugin reconciliation and package events.
     */
    private SituationManager(final Context context, final IConditionHandler conditionHandler) {
        mContext = context;
        mConditionHandler = conditionHandler;
        mDescriptorManager = DescriptorManager.getInstance(mContext);
        mSituationDescriptors = mDescriptorManager.getSituationDescriptors();
        mPluginDescriptors = mDescriptorManager.getAllPluginDescriptors();
        mSituationCategories = mDescriptorManager.getSituationCategories();
        mInstanceManagerWrapper = InstanceManagerWrapper.getInstance(context);
        mPluginLoader = PluginLoader.getInstance();
        mPluginMechanismDetector = PluginMechanismDetector.getInstance();
    }


    /**
     * Logs the calling thread's id, used by setPlugin and setSituationLocked to show which thread
     * a write ran on.
     */
    private void threadId() {
        long id = Thread.currentThread().getId();
        L.i(TAG, " Thread id is " + id);
    }

    /**
     * Compares the string forms of the main looper's thread and the current thread, not the Thread
     * objects. activateSituation and activeSituationCategory throw AHException when this returns
     * true, since activation waits on plugin calls for seconds at a time.
     */
    private boolean isUIThread() {
        String mainLooperThread = Looper.getMainLooper().getThread().toString();
        String curThread = Thread.currentThread().toString();
        return mainLooperThread.equals(curThread);
    }

    /**
     * Lazy singleton accessor; it is not synchronized, and only the first caller's arguments take
     * effect.
     */
    public static SituationManager getInstance(Context context, IConditionHandler conditionHandler) {
        if (sInstance == null) {
            sInstance = new SituationManager(context, conditionHandler);
        }

        return sInstance;
    }

    /**
     * Startup order: sanityCheck first so instantiation sees the current plugin set, then
     * instantiateAll builds instances once, then activateAll starts the enabled ones. An
     * AHException from building is only logged, and activation is then skipped for this call.
     */
    public synchronized void checkAndInit() {
        sanityCheck();

        try {
            instantiateAll();
            activateAll();
        } catch (AHException e) {
            L.e(TAG, "WTF, shouldn't happen " + e.getMessage());
        }
    }

    /**
     * Builds a snapshot list of the plugin descriptors known now and fetches the plugins
     * PluginLoader finds installed. PluginComparator sorts the differences into add, remove and
     * update lists, and performUpdateLocked applies them. Removals delete the situations that use
     * a plugin, so running this ahead of instantiateAll keeps those situations from being built at
     * all.
     */
    private void sanityCheck() {
        L.i(TAG, "sanityCheck");

        ArrayList<PluginDescriptor> latestPlugins = (ArrayList<PluginDescriptor>)mPluginLoader.getAllPlugins(mContext);
        ArrayList<PluginDescriptor> currentPlugins = new ArrayList<PluginDescriptor>();
        for (PluginDescriptor pd : mPluginDescriptors.values()) {
            currentPlugins.add(pd);
        }
        ArrayList<PluginDescriptor> removeList = new ArrayList<PluginDescriptor>();
        ArrayList<PluginDescriptor> addList = new ArrayList<PluginDescriptor>();
        ArrayList<PluginDescriptor> updateList = new ArrayList<PluginDescriptor>();

        PluginComparator.generateChangeSet(currentPlugins, latestPlugins, addList, removeList, updateList);

        performUpdateLocked(addList, removeList, updateList);
    }

    /**
     * Builds an instance for every descriptor, templates included, and returns how many were
     * built; later calls return 0. A descriptor that fails the structural checks is deleted from
     * memory and storage with a broadcast. Plugin creation failures do not count as failures here:
     * such situations are kept in a partial form.
     */
    public synchronized int instantiateAll() throws AHException {

        int number = 0;
        if (!mInstantiated) {
            mInstantiated = true;

            //Create every situation based on it's descriptor data
            ArrayList<Integer> toDelete = new ArrayList<Integer>();
            // A copy is iterated: the expiry check in createSituationFromDescriptor re-inserts
            // the descriptor into mSituationDescriptors.
            for (final SituationDescriptor sd : new ArrayList<SituationDescriptor>(mSituationDescriptors.values())) {
                // Returns null only when instantiableSituationDescriptor rejects the descriptor;
                // an AHException from plugin creation leaves instantiateAll at once, with the
                // remaining descriptors unbuilt and none deleted.
                final Situation st = createSituationFromDescriptor(sd);
                if (st != null) {
                    mSituations.put(sd.mDBId, st);
                    number++;
                } else {
                    L.e(TAG, "Critical Error!!!!! Create Situation failed from situation descriptor of id " + sd.mDBId);
                    sd.dump();
                    //Delete those situation descriptors
                    toDelete.add(sd.mDBId);
                }
            }

            // Deletion runs after the loop, so the descriptor map is not changed while it is being
            // iterated.
            for (Integer i : toDelete) {
                L.e(TAG, "Situation descriptor " + i + " seems invalid, delete it");
                mDescriptorManager.deleteSituation(i, true);
            }
        }

        return number;
    }

    /**
     * Collects instances whose cached flags say enabled, not expired and not template, then makes
     * up to ACTIVE_RETRY_TIMES passes, each trying every id still pending. Example: five pending;
     * pass one activates three, pass two one more, and pass three fails the last. That last one
     * stays inactive, and activateSituation's failure path has disabled its descriptor.
     */
    public synchronized void activateAll() {
        ArrayList<Integer> activateList = new ArrayList<Integer>();

        for (Integer i : mSituations.keySet()) {
            if (mSituations.get(i) != null &&
                    mSituations.get(i).mOn == 1 && mSituations.get(i).mExpired != 1) {
                if (mSituations.get(i).mTemplate == 1) {
                    //don't activate template
                    continue;
                }
                activateList.add(i);
            }
        }

        ArrayList<Integer> activated = new ArrayList<Integer>();
        int timeTried = 0;
        //Activate is expensive, retry couple of more times, but quit if it activated
        //too much times
        while (timeTried < ACTIVE_RETRY_TIMES && !activateList.isEmpty()) {
            activated.clear();
            timeTried++;
            L.i(TAG, "Activating for the " + timeTried + " time");
            for (Integer i : activateList) {
                try {
                    L.i(TAG, "Trying to activate situation " + i);
                    // An AHException (thrown on the UI thread) is caught per id and leaves the id
                    // pending, so on the UI thread all three passes run and nothing is activated.
                    if (activateSituation(i, true)) {
                        activated.add(i);
                        L.i(TAG, "Activate situation " + i + " succeeded");
                    } else {
                        L.e(TAG, "Activate situation " + i + " failed");
                        continue;
                    }
                } catch (final AHException e) {
                    e.printStackTrace();
                }
            }

            for (Integer i : activated) {
                // With an Integer argument, remove picks remove(Object) and drops the id itself,
                // not the element at that index.
                activateList.remove(i);
            }
            try {
                Thread.sleep(RETRY_SLEEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every situation whose trigger, state or action uses this plugin, templates included,
     * with no per-situation broadcast or mutability check. One broadcast follows if any was
     * deleted, and then the plugin row is removed. Situations are deleted even when the row
     * removal then fails; the return value reports only that removal.
     */
    public synchronized boolean deletePlugin(int pluginId) {
        L.i(TAG, "Trying to delete plugin " + pluginId);
        boolean result = false;

        ArrayList<Integer> toDelete = new ArrayList<Integer>();
        boolean needBroadcast = false;
        PluginDescriptor pd = mPluginDescriptors.get(pluginId);

        if (pd == null) {
            L.e(TAG, "Deleting a plugin that does not exist??!!");
        } else {
            //Delete any situation depends on this plugin
            for (SituationDescriptor sd : mSituationDescriptors.values()) {
                // Ids are gathered first and deleted in a second loop, so the descriptor map is
                // not iterated while deletions run.
                if (situationDependsOnPluginLocked(pluginId, sd.mDBId)) {
                    toDelete.add(sd.mDBId);
                }
            }

            for (Integer i : toDelete) {
                if (deleteSituationLocked(i, false, false)) {
                    needBroadcast = true;
                } else {
                    L.e(TAG, "Delete situation " + i + " failed  caused by delete plugin " + pluginId);
                }
            }

            //broadcast even all sub-broadcast of situation changed failed
            if (needBroadcast) {
                mDescriptorManager.broadcastSituationChanged();
            }

            // The instance cache for the plugin is dropped only when rows were actually removed; a
            // count of 0 leaves result false.
            int number = mDescriptorManager.deletePlugin(pluginId);
            if (number > 0) {
                mInstanceManagerWrapper.invalidateCacheForPlugin(pd);
                result = true;
            }
        }

        return result;
    }

    //Add or update plugin
    public synchronized boolean setPlugin(final PluginDescriptor pd) throws AHException {

        boolean result = true;

        L.i(TAG, "setPlugin " + pd.mPluginName);
        threadId();

        // An id of -1 means the plugin is new: it is inserted and no situation is touched.
        // Otherwise the plugin is updated and every situation instance using it is rebuilt, since
        // those instances hold plugin objects created from the old descriptor. The return value
        // reflects only the DescriptorManager write.
        if (pd.mDBId == -1) {
            //Insert plugin
            int number = mDescriptorManager.setPlugin(pd);
            if (number <= 0) {
                result = false;
            }
        } else {

            // Dependents are found before the write, among instances only; an instance whose
            // descriptor is missing counts as dependent and is later just logged at the
            // null-descriptor check.
            ArrayList<Integer> toUpdate = new ArrayList<Integer>();
            for (Integer i : mSituations.keySet()) {
                Situation s = mSituations.get(i);
                if (s != null && situationDependsOnPluginLocked(pd.mDBId, s.mDBId)) {
                    toUpdate.add(i);
                }
            }

            //Update plugin
            int number = mDescriptorManager.setPlugin(pd);
            if (number > 0) {

                // Invalidated before the rebuild loop below, which creates new plugin objects
                // through the same wrapper.
                mInstanceManagerWrapper.invalidateCacheForPlugin(pd);

                if (toUpdate.size() > 0) {
                    L.i(TAG, "Plugin updated, situation instance also need to be updated");
                    for (Integer i : toUpdate) {
                        final SituationDescriptor sd = mSituationDescriptors.get(i);
                        if (sd == null) {
                            L.e(TAG, "Situation instance " + i + " don't have a situation descriptor!!!");
                        } else {
                            Situation stP = mSituations.get(i);
                            if (stP == null) {
                                L.i(TAG, "No situation instance found of id " + i + " so, no need to update");
                            } else {
                                // The runtime state is read before deactivation, which sets it to
                                // OFF; only an instance that was ON at runtime is reactivated.
                                // Deactivation also disables the descriptor, so an enabled
                                // situation that was not running stays disabled after the rebuild.
                                int state = stP.mCurrentState;
                                if (deActivateSituation(stP.mDBId, false)) {
                                    Situation st = createSituationFromDescriptor(sd);
                                    if (st == null) {
                                        L.e(TAG, "create situation instance from situation descriptor failed,will delete situation descriptor ");
                                        sd.dump();
                                        // A descriptor that now fails the structural checks of
                                        // instantiableSituationDescriptor is deleted with a
                                        // broadcast rather than kept without a rebuilt instance.
                                        mDescriptorManager.deleteSituation(sd.mDBId, true);
                                    } else {
                                        L.i(TAG, "Trying to remove old situation instance and insert new situation instance");
                                        //Only when successed
                                        mSituations.remove(st.mDBId);
                                        mSituations.put(st.mDBId, st);
                                        // Reactivation throws AHException on the UI thread, which
                                        // leaves setPlugin with the remaining dependents
                                        // unprocessed.
                                        if (state == Situation.ON && st.mExpired != 1) {
                                            activateSituation(st.mDBId, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * A situation depends on a plugin when its trigger, any state or any action names that plugin
     * id. A missing descriptor yields true, so callers treat unknown ids as dependent.
     */
    private boolean situationDependsOnPluginLocked(int pluginId, int situationId) {
        SituationDescriptor sd = mSituationDescriptors.get(situationId);
        if (sd == null) {
            L.e(TAG, "!!!!!!Can't find situation descriptor of situation instance " + situationId);
            return true;
        }

        InstanceDescriptor trigger = sd.mTrigger;
        if (trigger != null && trigger.mPluginId == pluginId) {
            return true;
        }

        for (InstanceDescriptor isd : sd.getStates()) {
            if (isd.mPluginId == pluginId) {
                return true;
            }
        }

        for (InstanceDescriptor isd : sd.getActions()) {
            if (isd.mPluginId == pluginId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test restricted to non-template descriptors, each id listed once.
     */
    private ArrayList<Integer> normalSituationsDependOnPluginLocked(int plugInID) {
        ArrayList<Integer> ret = new ArrayList<Integer>();
        for (SituationDescriptor sd : mSituationDescriptors.values()) {
            if (sd.mTemplate == 1) {
              continue;
            }
            if (situationDependsOnPluginLocked(plugInID, sd.mDBId)) {
                if (!ret.contains(sd.mDBId)) {
                    ret.add(sd.mDBId);
                }
            }
        }

        L.i(TAG, "Number of normal situations depend on plugin id " + plugInID + " is " + ret.size());

        return ret;
    }

    /**
     * Finds every plugin registered under the package name, then the union of non-template
     * situations using any of them; the contains check keeps a situation that uses two of the
     * package's plugins from appearing twice.
     */
    private ArrayList<Integer> normalSituationsDependOnPackageLocked(String pkgName) {
        ArrayList<Integer> ret = new ArrayList<Integer>();
        //TODO: N^2 operation,might be ok for a small democase, but definitely need to do optimation

        ArrayList<Integer> plugins = new ArrayList<Integer>();
        for (PluginDescriptor pd : mPluginDescriptors.values()) {
          if (pd.mPkgName.equals(pkgName)) {
              L.i(TAG, "plugin " + pd.mPluginName + " depends on package " + pkgName);
              plugins.add(pd.mDBId);
          }
        }

        //Every situation depends on that plugin
        for (Integer plugin : plugins) {
            ArrayList<Integer> situations = normalSituationsDependOnPluginLocked(plugin);
            for (Integer situation : situations) {
                if (!ret.contains(situation)) {
                    ret.add(situation);
                }
            }
        }

        L.i(TAG, "Number of normal situations depend on package " + pkgName + " is " + ret.size());

        return ret;
    }

    /**
     * Selects non-template situations by their mType. Example: with categories 1 and 2 known and
     * situations typed 1, -1 and 7, id 1 returns the first situation, while -1 returns the ones
     * typed -1 and 7, because the second loop adds situations whose category is not known.
     */
    private ArrayList<Integer> normalSituationIdsBelongToCategoryLocked(int categoryId) {
        ArrayList<Integer> ret = new ArrayList<Integer>();

        for (Integer key : mSituationDescriptors.keySet()) {
            SituationDescriptor sd = mSituationDescriptors.get(key);
            if (sd != null && sd.mType == categoryId && sd.mTemplate != 1) {
                ret.add(key);
            }
        }

        //Special handling of category -1
        if (categoryId == -1) {
            for (Integer key : mSituationDescriptors.keySet()) {
                SituationDescriptor sd = mSituationDescriptors.get(key);
                if (sd != null && sd.mType != -1 && !mSituationCategories.containsKey(sd.mType) && sd.mTemplate != 1) {
                    ret.add(key);
                }
            }
        }

        return ret;
    }

    /**
     * A caller holding a key accepted by validKey deletes without the mutability check; an invalid
     * key returns false with nothing done. The plain overload below keeps the check.
     */
    public synchronized boolean deleteSituation(int situationId, String key) {
        boolean result = false;
        if (mDescriptorManager.validKey(key)) {
            result = deleteSituationLocked(situationId, true, false);
        }
        return result;
    }

    public synchronized boolean deleteSituation(int situationId) {
        return deleteSituationLocked(situationId, true, true);
    }

    /**
     * Order: stop the instance and disable the descriptor, then delete the stored descriptor, then
     * drop the instance and any parked connection-lost entry. If deactivation fails nothing is
     * deleted; if the storage delete fails the instance stays but is already deactivated.
     * needBroadcast goes to both DescriptorManager calls so batching callers can broadcast once.
     */
    private boolean deleteSituationLocked(int situationId, boolean needBroadcast, boolean checkMutable) {
        L.i(TAG, "Trying to delete situation " + situationId);

        boolean result = false;

        SituationDescriptor existSD = mSituationDescriptors.get(situationId);
        if (existSD == null) {
            L.e(TAG, "Trying to delete situation that does not exist!");
        } else if (checkMutable && existSD != null && !mDescriptorManager.situationMutable(existSD)) {
            L.e(TAG, "Trying to delete a situation that can't be deleted!");
        } else {
            if (!deActivateSituation(situationId, true)) {
                L.e(TAG, "Unable to deactive situation " + situationId + " so, delete aborted");
            } else {
                int number = mDescriptorManager.deleteSituation(situationId, needBroadcast);
                if (number <= 0) {
                    L.e(TAG, "Delete situation descriptor failed, so, delete aborted");
                } else {
                    mSituations.remove(situationId);
                    // Integer.valueOf forces remove(Object); a plain int would call remove(int
                    // index) and target a position instead of the id.
                    mSituationsAffectedByConnectionLost.remove(Integer.valueOf(situationId));
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Checks mutability; the key overload below skips the check for a valid key and returns null
     * for an invalid one.
     */
    public synchronized SituationDescriptor setSituation(final SituationDescriptor sd) throws AHException {
        return setSituationLocked(sd, true);
    }

    public synchronized SituationDescriptor setSituation(final SituationDescriptor sd, String key) throws AHException {
        SituationDescriptor descriptor = null;
        if (mDescriptorManager.validKey(key)) {
            descriptor = setSituationLocked(sd, false);
        }
        return descriptor;
    }

    /**
     * Inserts when sd.mDBId is -1, otherwise updates, and returns the stored descriptor, or null
     * on any refusal or failure. In both paths the stored descriptor is rebuilt into an instance,
     * and a build failure undoes the write: an insert is deleted again, and an update is written
     * back from a copy taken beforehand.
     */
    private SituationDescriptor setSituationLocked(final SituationDescriptor sd, boolean checkMutable) throws AHException {
        L.i(TAG, "setSituation");
        threadId();

        SituationDescriptor descriptor = null;

        final int id = sd.mDBId;

        //Mutability is only checked when the caller asks for it
        if (checkMutable) {
            // A new situation is refused when DescriptorManager.situationMutable says its target
            // category is not mutable.
            if (sd.mDBId == -1) {
                // In this situation, the situation will be added, so, we should check
                // whether the situation that is going to be added is mutable or not
                if (!mDescriptorManager.situationMutable(sd)) {
                    L.e(TAG, "Trying to add situation to immutable category");
                    return descriptor;
                }
            } else {
                // An update needs both the stored version and the incoming version to be mutable,
                // so a situation can be neither edited in an immutable category nor moved into
                // one. A missing stored version skips the first check, and the update branch below
                // then logs and returns null.
                SituationDescriptor currentSD = mSituationDescriptors.get(sd.mDBId);
                if (currentSD != null && !mDescriptorManager.situationMutable(currentSD)) {
                    L.e(TAG, "Trying to update a situation that is not mutable");
                    return descriptor;
                }

                //For mutable field, but situation in the target category is not mutable, then
                //the update should fail
                if (!mDescriptorManager.situationMutable(sd)) {
                    L.e(TAG, "Trying to update a situation that is not mutable");
                    return descriptor;
                }
            }
        }

        if (id == -1) {
            // The instance is built from the returned descriptor, not sd, because sd still carries
            // -1, which createSituationFromDescriptor rejects.
            SituationDescriptor ret = mDescriptorManager.setSituation(sd);
            if (ret == null) {
                L.e(TAG, "Add situation descriptor into memory and database failed!");
                sd.dump();
            } else {
            final Situation st = createSituationFromDescriptor(ret);
                if (st == null) {
                    L.e(TAG, "create situation instance failed, revert situation descriptor in memory and database");
                    ret.dump();
                    //st failed, revert memory and database of mSituationDescriptors
                    mDescriptorManager.deleteSituation(ret.mDBId, true);
                } else {
                    mSituations.put(st.mDBId, st);

                    // Only enabled, unexpired, non-template situations are started; st.mExpired
                    // may already have been updated by the expiry check inside
                    // createSituationFromDescriptor. Activation throws AHException on the UI
                    // thread after the descriptor and instance are already stored.
                    if (st.mOn == 1 && st.mExpired != 1 && st.mTemplate != 1) {
                        activateSituation(st.mDBId, true);
                    }

                    descriptor = ret;
                }
            }
        } else {
            //It is up to client to not change the id, or two rows have same ID is up to client
            {
                // The copy taken below is the rollback source if the rebuilt instance cannot be
                // created.
                SituationDescriptor existSD = mSituationDescriptors.get(id);
                if (existSD == null) {
                    L.e(TAG, "Trying to update a situation descriptor that does not exist!");
                } else {
                    //Duplicate the existing SD first
                    SituationDescriptor originalSD = null;
                    if (existSD != null) {
                        originalSD = existSD.duplicate();
                    }

                    //In case that memory version is different from database, so, deactive first
                    if (!deActivateSituation(id, true)) {
                        L.e(TAG, "Unable to deactive situation instance " + id + " update situation aborted!!");
                    } else {
                        // The deactivation above ran with a broadcast and disabled the stored
                        // descriptor, so the old instance's plugins are stopped before the new
                        // version is written.
                        SituationDescriptor ret = mDescriptorManager.setSituation(sd);
                        if (ret == null) {
                            L.e(TAG, "Update situation descriptor into memory and database failed!");
                            sd.dump();
                        } else {
                            final Situation st = createSituationFromDescriptor(ret);

                            // createSituationFromDescriptor has already replaced the old instance
                            // under this id with the new one, so this removal drops the new one
                            // and the branch below puts it back. When building failed nothing was
                            // registered, so this drops the old instance and leaves the id without
                            // one until activateSituation builds it from the restored descriptor.
                            mSituations.remove(id);

                            if (st == null && originalSD != null) {
                                L.e(TAG, "create situation instance failed, revert situation descriptor in memory and database");
                                //st failed, revert memory and database of mSituationDescriptors, that is what we have in originalSD
                                ret.dump();
                                // Restores the copy taken before the update; descriptor stays
                                // null, so the caller sees the update as failed.
                                mDescriptorManager.setSituation(originalSD);
                            } else if (st != null) {
                              mSituations.put(st.mDBId, st);

                              if (st.mOn == 1 && st.mExpired != 1 && st.mTemplate != 1) {
                                  activateSituation(st.mDBId, true);
                              }

                              descriptor = ret;
                            }
                        }
                    }
                }
            }
        }

      return descriptor;
    }

    /**
     * Returns null only when instantiableSituationDescriptor rejects the descriptor. Otherwise it
     * builds a Situation whose trigger, states and actions are each created through
     * InstanceManagerWrapper from their plugin descriptor. A plugin that cannot be created is left
     * out, and the result is merely logged as not perfect. AHException from the wrapper propagates
     * unchanged.
     */
    private Situation createSituationFromDescriptor(final SituationDescriptor sd) throws AHException {
        Situation st = null;

        if (!instantiableSituationDescriptor(sd)) {
            L.e(TAG, "Situation descriptor " + sd.mDBId + " can not be instantiated!");
            sd.dump();
        } else {
            L.i(TAG, "Instantiating situation descriptor " + sd.mDBId);
            sd.dump();
            boolean perfect = true;

            //SituationDescriptor
            st = new Situation(sd);

            //trigger
            if (sd.mTrigger != null) {
                st.mTrigger = instantiateTriggerFromInstanceDescriptor(sd, sd.mTrigger);
                if (st.mTrigger == null) {
                    perfect = false;
                } else {
                    // The instance descriptor copy is stored only when the trigger object was
                    // created, so getSituationWithTriggerId finds a situation only through a
                    // working trigger.
                    st.mTriggerISD = sd.mTrigger.duplicate();
                }
            }

            //states
            for (final InstanceDescriptor isd : sd.getStates()) {
                final IStateBase state = instantiateStateFromInstanceDescriptor(sd, isd);
                if (state == null) {
                    perfect = false;
                } else {
                    // States and actions are keyed by their instance descriptor id in both maps; a
                    // failed one appears in neither, so runnableSituation and the lookups see only
                    // created plugins.
                    st.mStatesISD.put(isd.mDBId, isd.duplicate());
                    st.mStates.put(isd.mDBId, state);
                }
            }

            //actions
            for (final InstanceDescriptor isd : sd.getActions()) {
                IActionBase action = instantiateActionFromInstanceDescriptor(sd, isd);
                if (action == null) {
                    perfect = false;
                } else {
                    st.mActionsISD.put(isd.mDBId, isd.duplicate());
                    st.mActions.put(isd.mDBId, action);
                }
            }

            if (perfect) {
                L.i(TAG, "Situation descriptor " + sd.mDBId + " instantiated perfectly!");
            } else {
                L.w(TAG, "Situation descriptor " + sd.mDBId + " instantiated BUT NOT perfectly!");
            }

            L.i(TAG, "Instantiating result of situation descriptor " + sd.mDBId);
            st.dump();

            // Registered first, so the expiry check asks this instance, not a previous one.
            mSituations.put(st.mDBId, st);
            // Runs the plugins' expired queries, each waiting up to DEFAULT_TIMEOUT seconds. It
            // may write the descriptor's expired flag back through DescriptorManager and updates
            // st.mExpired to match.
            checkSituationExpired(st.mDBId);

            //If there is no trigger, determine if some state can be cast to trigger
            if (st.mTrigger == null && st.mExpired != 1) {
                // This also covers a situation whose trigger descriptor existed but whose trigger
                // object could not be created.
                st.possibleCastToTrigger();
            }
        }

        return st;
    }

    /**
     * Structural checks only: the descriptor needs a stored id, and its optional trigger, every
     * state and every action must belong to it, name a known plugin and have the type for its
     * slot. No plugin objects are created here, so passing does not guarantee a complete instance.
     */
    private boolean instantiableSituationDescriptor(final SituationDescriptor sd) {
        boolean result = false;

        if (sd.mDBId == -1) {
            L.e(TAG, "Situation descriptor does not exist in database!");
        } else if (sd.mTrigger != null && !validTriggerOfSituation(sd, sd.mTrigger)) {
          L.e(TAG, "Trigger not valid");
        } else {
            for (final InstanceDescriptor isd : sd.getStates()) {
                if (!validStateOfSituation(sd, isd)) {
                    L.e(TAG, "State not valid");
                    return result;
                }
            }

            for (final InstanceDescriptor isd : sd.getActions()) {
                if (!validActionOfSituation(sd, isd)) {
                    L.e(TAG, "Action not valid");
                    return result;
                }
            }

            result = true;
        }

        return result;
    }

    /*
     * Instantiate something from InstanceDescriptor
     */
    private ITriggerBase instantiateTriggerFromInstanceDescriptor(final SituationDescriptor sd, final InstanceDescriptor isd) throws AHException {
        // Returns null when the instance descriptor fails validation or its plugin descriptor is
        // absent; the state and action variants below follow the same pattern with their own type
        // check.
        ITriggerBase trigger = null;

        if (validTriggerOfSituation(sd, isd)) {
            final PluginDescriptor pd = mPluginDescriptors.get(isd.mPluginId);
            if (pd != null) {
                trigger = mInstanceManagerWrapper.createTrigger(isd, pd);
            }
        }

        return trigger;
    }

    private IStateBase instantiateStateFromInstanceDescriptor(final SituationDescriptor sd, final InstanceDescriptor isd) throws AHException {
        IStateBase state = null;

        if (validStateOfSituation(sd, isd)) {
            final PluginDescriptor pd = mPluginDescriptors.get(isd.mPluginId);
            if (pd != null) {
                state = mInstanceManagerWrapper.createState(isd, pd);
            }
        }

        return state;
    }

    private IActionBase instantiateActionFromInstanceDescriptor(final SituationDescriptor sd, final InstanceDescriptor isd) throws AHException {

        IActionBase action = null;

        if (validActionOfSituation(sd, isd)) {
            final PluginDescriptor pd = mPluginDescriptors.get(isd.mPluginId);
            if (pd != null) {
                action = mInstanceManagerWrapper.createAction(isd, pd);
            }
        }

        return action;
    }

    /**
     * Checks in order that the stored id is set, that the owner id equals the situation's id and
     * that the plugin id is in the plugin map; the first failure is logged and returns false.
     */
    private boolean validInstanceDescriptorOfSituation(final SituationDescriptor sd, final InstanceDescriptor isd) {
        boolean result = false;

        if (isd.mDBId == -1) {
            L.e(TAG, "instance descriptor db id is -1 !!");
        } else if (isd.mSituationId != sd.mDBId) {
            L.e(TAG, "instance descriptor " + isd.mDBId + " does not belong to situation descriptor " + sd.mDBId);
        } else if (!mPluginDescriptors.containsKey(isd.mPluginId)) {
            L.e(TAG, "instance descriptor " + isd.mDBId + " 's plugin " + isd.mPluginId + " does not exist");
        } else {
            result = true;
        }

        return result;
    }

    /**
     * The type comparisons tie each instance descriptor to its slot; a state-typed descriptor
     * placed as a trigger fails here, which makes the whole situation uninstantiable.
     */
    private boolean validTriggerOfSituation(final SituationDescriptor sd, final InstanceDescriptor isd) {
        return validInstanceDescriptorOfSituation(sd, isd) && isd.mType == PluginDescriptor.TYPE.CONDITION.TRIGGER.VALUE;
    }

    private boolean validStateOfSituation(final SituationDescriptor sd, final InstanceDescriptor isd) {
        return validInstanceDescriptorOfSituation(sd, isd) && isd.mType == PluginDescriptor.TYPE.CONDITION.STATE.VALUE;
    }

    private boolean validActionOfSituation(final SituationDescriptor sd, final InstanceDescriptor isd) {
        return validInstanceDescriptorOfSituation(sd, isd) && isd.mType == PluginDescriptor.TYPE.ACTION.VALUE;
    }

    /**
     * Reads the descriptor's enabled flag, not the instance's runtime state, so restartSituation
     * acts on enabled situations even if their plugins are not running.
     */
    private boolean situationActivatedLocked(int situationId) {
        SituationDescriptor targetSD = mSituationDescriptors.get(situationId);
        return targetSD != null && targetSD.mOn == 1;
    }

    /**
     * Stops, then starts, an enabled situation, with a broadcast each time, and ignores the stop
     * result. The stop disables the descriptor and a successful start enables it again, while a
     * failed start leaves it disabled. An AHException (UI thread) is logged after the stop has
     * already happened.
     */
    public synchronized void restartSituation(int situationId) {
        if (situationActivatedLocked(situationId)) {
            L.i(TAG, "Restarting situation " + situationId);
            deActivateSituation(situationId, true);
            try {
                activateSituation(situationId, true);
            } catch (AHException e) {
                e.printStackTrace();
                L.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * With no instance, only the descriptor is disabled, and that write decides the result. A
     * template returns true untouched. Otherwise the plugins are stopped and, only if that
     * succeeds, the descriptor is disabled, with mOn set to 0 if the write succeeded and 1 if it
     * failed. A plugin failure returns false and leaves mOn and the descriptor unchanged.
     */
    public synchronized boolean deActivateSituation(final int situationId, boolean needBroadcast) {
        boolean result = true;

        final Situation st = mSituations.get(situationId);

        boolean ret = false;

        //Ugly code, having too much NULL makes it uglier
        if (st == null) {
            L.w(TAG, "Trying to Deactivate a situation instance that does not Exist, id is " + situationId + " Turning off situation descriptor");
            result = mDescriptorManager.disableSituation(situationId, needBroadcast);
        } else if (st.mTemplate == 1) {
            L.i(TAG, "Trying to deActivate situation that is template, always succeed, because template is never activated");
        } else {
            //Description of status
            /*
              ON = 1;
              OFF = 0;
              UNKNOWN = 2;
            */

            /*
             * It is possible that(because there is no persist)
             * for some reason, the situation instance does not mirror
             * the situation descriptor. It is possible that situation instance is
             * already ON, but situation descriptor is OFF.
             * We need to treat these two cases differently
             */
            if (st.deActivate()) {
                ret = mDescriptorManager.disableSituation(situationId, needBroadcast);

                if (ret) {
                    st.mOn = 0;
                } else {
                    st.mOn = 1;
                }
            }

            result = ret;
        }

        return result;
    }


    /**
     * With no descriptor it returns false. A missing instance is built and registered first, and
     * if that fails the descriptor is disabled. Templates and expired instances return false
     * without touching the descriptor. Otherwise the plugins are started: success enables the
     * descriptor, failure disables it. Example: activate() true but enableSituation failing gives
     * false with mOn 0.
     */
    public synchronized boolean activateSituation(final int situationId, boolean needBroadcast) throws AHException {
        if (isUIThread()) {
            throw new AHException("activate situation should not be called in UI thread");
        }

        final SituationDescriptor sd = mSituationDescriptors.get(situationId);

        boolean ret;

        //Ugly code, having too much NULL makes it uglier
        if (sd == null) {
            L.e(TAG, "!!!Trying to activate a situation that does not Exist, id is " + situationId);
            ret = false;
        } else {
            Situation st = mSituations.get(situationId);
            if (st == null) {
                L.w(TAG, "Activating a situation instance that does not Exist, so, creating one, id is " + situationId);
                st = createSituationFromDescriptor(sd);
                if (st == null) {
                    L.e(TAG, "Failed to create situation instance, id is " + situationId + " Turning off situation descriptor");
                    mDescriptorManager.disableSituation(situationId, needBroadcast);
                    return false;
                }
                mSituations.put(st.mDBId, st);
            }

            if (st.mTemplate == 1 || st.mExpired == 1) {
                L.e(TAG, "Trying to activate situation that is template or expired");
                ret = false;
            } else if (st.activate()) {
                ret = mDescriptorManager.enableSituation(situationId, needBroadcast);
                if (ret) {
                    st.mOn = 1;
                } else {
                    st.mOn = 0;
                }
            } else {
                // A failed start disables the descriptor and, when that write succeeds, sets mOn
                // to 0, so activateAll skips this instance afterwards.
                boolean r = mDescriptorManager.disableSituation(situationId, needBroadcast);

                ret = false;
                //TODO: we might need to deActive here??
                //Description of status
                /*
                  ON = 1;
                  OFF = 0;
                  UNKNOWN = 2;
                */

                if (r) {
                    st.mOn = 0;
                } else {
                    st.mOn = 1;
                }
            }
        }

        return ret;
    }

    /**
     * Linear scan returning the first instance whose trigger instance descriptor has this id, or
     * null; only instances whose trigger object was created carry mTriggerISD.
     */
    public synchronized Situation getSituationWithTriggerId(int triggerId) {
        Situation ret = null;
        for (Situation situation : mSituations.values()) {
            if (situation.mTriggerISD != null && situation.mTriggerISD.mDBId == triggerId) {
                ret = situation;
                break;
            }
        }
        return ret;
    }

    /**
     * Same scan over each instance's state descriptor copies; states that failed to be created are
     * absent and cannot be matched.
     */
    public synchronized Situation getSituationWithStateId(int stateId) {
        Situation ret = null;
        for (Situation situation : mSituations.values()) {
            boolean found = false;
            for (final InstanceDescriptor isd : situation.mStatesISD.values()) {
                if (isd.mDBId == stateId) {
                    found = true;
                    break;
                }
            }
            if (found) {
                ret = situation;
                break;
            }
        }
        return ret;
    }

    public synchronized Situation getSituationWithSituationId(int situationId) {
        return mSituations.get(situationId);
    }

    /**
     * History calls pass straight to DescriptorManager; holding the manager lock orders them with
     * situation writes.
     */
    public synchronized int addSituationHistory(final int situationId, final String on, final String off) {
        return mDescriptorManager.addSituationHistory(situationId, on, off);
    }

    public synchronized int deleteSituationHistory(final int historyId) {
        return mDescriptorManager.deleteSituationHistory(historyId, true);
    }

    public synchronized int deleteAllSituationHistory() {
        return mDescriptorManager.deleteAllSituationHistory();
    }

    //NOTE: when fail to add then return null
    private SituationCategory setSituationCategoryLocked(SituationCategory sc, boolean checkMutable) {
        // Only updates of an existing category flagged mMutable 0 are refused. Adds (id -1) and
        // updates of an unknown id go straight to DescriptorManager, whose result, possibly null,
        // is returned.
        if (checkMutable && sc.mDBId != -1) {
            SituationCategory currentSC = mSituationCategories.get(sc.mDBId);
            if (currentSC != null && currentSC.mMutable == 0) {
                L.e(TAG, "Not able to update a situation category that is immutable");
                return null;
            }
        }
        return mDescriptorManager.setSituationCategory(sc);
    }

    public synchronized SituationCategory setSituationCategory(SituationCategory sc) {
        return setSituationCategoryLocked(sc, true);
    }

    /**
     * A valid key skips the mutability check; an invalid key returns null.
     */
    public synchronized SituationCategory setSituationCategory(SituationCategory sc, String key) {
        SituationCategory ret = null;
        if (mDescriptorManager.validKey(key)) {
            ret = setSituationCategoryLocked(sc, false);
        }
        return ret;
    }

    public synchronized boolean deleteSituationCategory(int id) {
        return deleteSituationCategoryLocked(id, true);
    }

    public synchronized boolean deleteSituationCategory(int id, String key) {
        boolean result = false;
        if (mDescriptorManager.validKey(key)) {
            result = deleteSituationCategoryLocked(id, false);
        }
        return result;
    }

    /**
     * Deletes the category's non-template situations first, each with the same mutability rule and
     * no broadcast, then broadcasts once if any went. The category row is deleted only when every
     * situation was deleted, so one immutable or stuck situation keeps the category. An immutable
     * category returns false before anything is deleted, while an unknown id still has its
     * matching situations deleted.
     */
    private boolean deleteSituationCategoryLocked(int id, boolean checkMutable) {
        boolean result = false;

        boolean ret = false;
        ArrayList<Integer> toDelete = normalSituationIdsBelongToCategoryLocked(id);
        boolean needBroadcast = false;
        boolean allDeleted = true;
        SituationCategory targetSC = mSituationCategories.get(id);
        if (checkMutable && targetSC != null && targetSC.mMutable == 0) {
            L.e(TAG, "Trying to delete situation category that can't be deleted");
        } else {
            for (Integer i : toDelete) {
                if (deleteSituationLocked(i, false, checkMutable)) {
                    needBroadcast = true;
                } else {
                    L.e(TAG, "Delete situation " + i + "failed!");
                    allDeleted = false;
                }
            }

            //broadcast even all sub-broadcast of situation changed failed
            if (needBroadcast) {
                mDescriptorManager.broadcastSituationChanged();
            }

            if (allDeleted) {
                int number = mDescriptorManager.deleteSituationCategory(id);
                if (number > 0) {
                    ret = true;
                }
            }
            result = ret;
        }

        return result;
    }

    /**
     * Category -1 is accepted alongside known ids and covers situations typed -1 or naming an
     * unknown category. Each situation is started without its own broadcast, and one broadcast
     * follows if any started. The result is true when at least one started, even if others failed.
     * An AHException from building a missing instance leaves the loop before the broadcast.
     */
    public synchronized boolean activeSituationCategory(int categoryId) throws AHException {
        boolean result = false;

        if (isUIThread()) {
            throw new AHException("activate situation category should not be called in UI thread");
        }

        boolean needBroadcast = false;
        if (categoryId == -1 || mSituationCategories.containsKey(categoryId)) {
            ArrayList<Integer> toActivate = normalSituationIdsBelongToCategoryLocked(categoryId);
            for (Integer i : toActivate) {
                L.i(TAG, "Trying to activate situation " + i);
                if (activateSituation(i, false)) {
                    needBroadcast = true;
                }
            }

            //broadcast even all sub-broadcast of situation changed failed
            if (needBroadcast) {
                mDescriptorManager.broadcastSituationChanged();
            }

            result = needBroadcast;
        } else {
            L.e(TAG, "Trying to active a situation category that does not exist");
        }

        return result;
    }

    /**
     * Unlike activation, the result is true only when every situation stopped, so an empty or
     * template-only category gives true. Unknown ids other than -1 return false.
     */
    public synchronized boolean deActiveSituationCategory(int categoryId) {
        boolean result = false;
        boolean needBroadcast = false;
        boolean ret = true;
        if (categoryId == -1 || mSituationCategories.containsKey(categoryId)) {
            ArrayList<Integer> toDeActivate = normalSituationIdsBelongToCategoryLocked(categoryId);
            for (Integer i : toDeActivate) {
                if (deActivateSituation(i, false)) {
                    needBroadcast = true;
                } else {
                    ret = false;
                }
            }

            //broadcast even all sub-broadcast of situation changed failed
            if (needBroadcast) {
                mDescriptorManager.broadcastSituationChanged();
            }

            result = ret;
        } else {
            L.e(TAG, "Trying to DeActive a situation category that does not exist");
        }

        return result;
    }

    /**
     * Asks the instance's trigger and states whether they expired and brings the descriptor's flag
     * in line, writing only when it changes. The instance takes the new value only after a
     * successful write; a failed write leaves the descriptor object changed in memory and the
     * instance unchanged. Nothing is deactivated here, and with no instance nothing happens.
     */
    public synchronized void checkSituationExpired(int situationId) {
        Situation situation = mSituations.get(situationId);
        if (situation != null) {
            boolean expired = situation.expired();
            if (expired) {
                SituationDescriptor sd = mSituationDescriptors.get(situationId);
                if (sd != null && sd.mExpired != 1) {
                    sd.mExpired = 1;

                    SituationDescriptor ret = mDescriptorManager.setSituation(sd);
                    if (ret != null) {
                        situation.mExpired = ret.mExpired;
                        L.i(TAG, "Update situation descriptor succeeded when situation expired");
                    }
                }
            } else {
                SituationDescriptor sd = mSituationDescriptors.get(situationId);
                if (sd != null && sd.mExpired == 1) {
                    sd.mExpired = 0;
                    SituationDescriptor ret = mDescriptorManager.setSituation(sd);
                    if (ret != null) {
                        situation.mExpired = ret.mExpired;
                        L.i(TAG, "Update situation descriptor succeed when expired situation becomes not expired");
                    }
                }
            }
        }
    }

    /**
     * Clears the detector's cache for the package, asks PluginComparator which plugins the package
     * now provides, and passes each to setPlugin. setPlugin inserts when the id is -1 and
     * otherwise updates and rebuilds dependents.
     */
    public synchronized void pkgAdded(String pkgName) {
        L.i(TAG, "Package added " + pkgName);
        mPluginMechanismDetector.resetCacheForPackage(pkgName);
        ArrayList<PluginDescriptor> addedList = PluginComparator.pluginsToAdd(mContext, pkgName);
        L.i(TAG, "Need to add " + addedList.size() + " plugins");
        if (addedList != null) {
            for (PluginDescriptor pd : addedList) {
                try {
                    setPlugin(pd);
                } catch (AHException e) {
                    //should be impossible
                    L.e(TAG, "Do not run in main thread");
                }
            }
        }
    }

    /**
     * Each plugin of the package goes through deletePlugin, which also deletes every situation
     * using it, so removing a package deletes those situations rather than just disabling them.
     */
    public synchronized void pkgRemoved(String pkgName) {
        L.i(TAG, "Package removed " + pkgName);
        mPluginMechanismDetector.resetCacheForPackage(pkgName);
        ArrayList<PluginDescriptor> removedList = PluginComparator.pluginsToDelete(mPluginDescriptors, pkgName);
        L.i(TAG, "Need to remove " + removedList.size() + " plugins");
        if (removedList != null) {
            for (PluginDescriptor pd : removedList) {
                deletePlugin(pd.mDBId);
            }
        }
    }

    /**
     * PluginComparator splits the package's plugins into added, deleted and updated lists, which
     * performUpdateLocked applies. pkgAlive runs afterwards so that situations parked by pkgDead
     * restart with the updated plugins.
     */
    public synchronized void pkgUpdated(String pkgName) {
        L.i(TAG, "Package updated " + pkgName);

        ArrayList<PluginDescriptor> addedlist = new ArrayList<PluginDescriptor>();
        ArrayList<PluginDescriptor> deletedlist = new ArrayList<PluginDescriptor>();
        ArrayList<PluginDescriptor> updatedlist = new ArrayList<PluginDescriptor>();

        PluginComparator.pluginsToUpdate(mPluginDescriptors, mContext, pkgName, addedlist, deletedlist, updatedlist);

        L.i(TAG, "addedList=" + addedlist);
        L.i(TAG, "removedList=" + deletedlist);
        L.i(TAG, "updatedlist=" + updatedlist);

        performUpdateLocked(addedlist, deletedlist, updatedlist);
        pkgAlive(pkgName);
    }

    /**
     * Applies deletions, then inserts, then updates, through deletePlugin or setPlugin; null lists
     * are skipped. AHException from setPlugin, thrown when a rebuilt situation is reactivated on
     * the UI thread, is logged and the next plugin is processed.
     */
    private void performUpdateLocked(ArrayList<PluginDescriptor> added, ArrayList<PluginDescriptor> deleted, ArrayList<PluginDescriptor> updated) {
        if (deleted != null) {
            L.i(TAG, "Deleting " + deleted.size() + " plugins");
            for (PluginDescriptor pd : deleted) {
                deletePlugin(pd.mDBId);
            }
        }

        if (added != null) {
            L.i(TAG, "Adding " + added.size() + " plugins");
            for (PluginDescriptor pd : added) {
                try {
                    setPlugin(pd);
                } catch (AHException e) {
                    //should be impossible
                    L.e(TAG, "Do not run in main thread");
                }
            }
        }

        if (updated != null) {
            L.i(TAG, "Updating " + updated.size() + " plugins");
            for (PluginDescriptor pd : updated) {
                try {
                    setPlugin(pd);
                } catch (AHException e) {
                    //should be impossible
                    L.e(TAG, "Do not run in main thread");
                }
            }
        }
    }

    /**
     * Handles each non-template situation of the package that has an instance. An enabled one is
     * stopped without broadcast; on success its instance is dropped and its id parked for
     * pkgAlive, while a failed stop keeps the instance. A disabled one just loses its instance and
     * is not parked. One broadcast is sent at the end in every case.
     */
    public synchronized void pkgDead(String pkgName) {
        L.i(TAG, "Package dead " + pkgName);
        ArrayList<Integer> affectedSituations = normalSituationsDependOnPackageLocked(pkgName);
        for (Integer situation : affectedSituations) {
            Situation s = mSituations.get(situation);

            if (s != null) {

                if (s.mOn == 1) {
                    L.i(TAG, "Turning off situation due to package " + pkgName + " dead " + situation);
                    // deActivateSituation also disables the stored descriptor, so only pkgAlive,
                    // through the parked id, turns the situation back on.
                    if (deActivateSituation(situation, false)) {
                        mSituations.remove(situation);
                        mSituationsAffectedByConnectionLost.add(situation);
                    } else {
                        L.w(TAG, "deActivate situation failed, id is " + situation);
                    }
                } else {
                    mSituations.remove(situation);
                }
            }
        }
        mDescriptorManager.broadcastSituationChanged();
    }

    /**
     * Restarts only parked situations of this package, and activateSituation builds each a new
     * instance. The id is unparked whether activation returned true or false and stays parked only
     * when AHException is thrown. Situations that were off when the package died stay off, and one
     * broadcast is sent at the end.
     */
    public synchronized void pkgAlive(String pkgName) {
        L.i(TAG, "Package alive " + pkgName);
        ArrayList<Integer> affectedSituations = normalSituationsDependOnPackageLocked(pkgName);

        for (Integer situation : affectedSituations) {
            if (mSituationsAffectedByConnectionLost.contains(situation)) {
                try {
                    L.i(TAG, "Restoring situation state of situation " + situation);
                    activateSituation(situation, false);
                    mSituationsAffectedByConnectionLost.remove(situation);
                } catch (AHException e) {
                    e.printStackTrace();
                }
            }
        }

        mDescriptorManager.broadcastSituationChanged();
    }

    //NOTE: these return copies, which the binder writes after the lock is released
    public synchronized Map<Integer, SituationDescriptor> getSituationDescriptors() {
        // The HashMap copy constructor copies the map only; the descriptor objects inside are
        // shared with DescriptorManager. The category, plugin and history getters below work the
        // same way.
        return new HashMap<Integer, SituationDescriptor>(mDescriptorManager.getSituationDescriptors());
    }

    public synchronized Map<Integer, Situation> getSituations() {
        return mSituations;
    }

    public synchronized HashMap<Integer, PluginDescriptor> getAllPluginDescriptors() {
        return new HashMap<Integer, PluginDescriptor>(mDescriptorManager.getAllPluginDescriptors());
    }

    public synchronized HashMap<Integer, SituationCategory> getSituationCategories() {
        return new HashMap<Integer, SituationCategory>(mDescriptorManager.getSituationCategories());
    }

    public HashMap<Integer, AwareHubKey> getKeys() {
      return mDescriptorManager.getKeys();
    }

    public synchronized HashMap<Integer, SituationHistory> getSituationHistory() {
        return new HashMap<Integer, SituationHistory>(mDescriptorManager.getSituationHistory());
    }

    /**
     * Runtime form of one situation descriptor. mOn mirrors the descriptor's enabled flag as the
     * manager last wrote it, while mCurrentState tracks what the plugins were told: OFF at
     * creation, ON after a full activate, UNKNOWN when a rollback or stop failed. Every plugin
     * call goes through a small Callable submitted to this instance's executor and waits for at
     * most DEFAULT_TIMEOUT seconds.
     */
    public class Situation {
        public static final int ON      = 1;
        public static final int OFF     = 0;
        public static final int UNKNOWN = 2;

        public int      mDBId;
        public String   mName;
        public int      mType;
        public int      mTemplate;
        public String   mUniqueNumber;
        public int      mOn;
        public int      mCurrentState;
        public int      mRevertAction;
        public int      mExpired;

        public boolean mSatisfied = false;

        public ITriggerBase        mTrigger     = null;
        public InstanceDescriptor  mTriggerISD  = null;
        /**
         * Plugin maps keyed by instance descriptor id; the ISD maps hold the matching descriptor
         * copies used by lookups such as getSituationWithStateId.
         */
        public HashMap<Integer, IStateBase> mStates   = new HashMap<Integer, IStateBase>();
        public HashMap<Integer, InstanceDescriptor> mStatesISD  = new HashMap<Integer, InstanceDescriptor>();
        public HashMap<Integer, IActionBase> mActions  = new HashMap<Integer, IActionBase>();
        public HashMap<Integer, InstanceDescriptor> mActionsISD  = new HashMap<Integer, InstanceDescriptor>();
        //Data bundles, at most one per mime type
        public ArrayList<Bundle> mData = new ArrayList<Bundle>();

        private static final int DEFAULT_TIMEOUT = 2; //in seconds
        /**
         * Each Situation has its own two-thread pool, and every plugin call runs on it with a
         * DEFAULT_TIMEOUT wait. A timed-out task is not cancelled and keeps its pool thread busy.
         * Idle threads end (see the constructor), so a discarded Situation leaves none behind.
         */
        ExecutorService mExecutorService = Executors.newFixedThreadPool(2);

        /**
         * Copies the descriptor's scalar fields; new String throws NullPointerException if the
         * name or unique number is null. mCurrentState starts OFF whatever mOn says, so an enabled
         * situation still needs activate. The pool's keep-alive is set to DEFAULT_TIMEOUT, so its
         * threads end after two idle seconds.
         */
        public Situation(final SituationDescriptor sd) {
            mDBId           = sd.mDBId;
            mName           = new String(sd.mName);
            mType           = sd.mType;
            mTemplate       = sd.mTemplate;
            mUniqueNumber   = new String(sd.mUniqueNumber);
            mOn = sd.mOn;
            mCurrentState = OFF;
            mRevertAction   = sd.mRevertAction;
            mExpired        = sd.mExpired;
            ((ThreadPoolExecutor) mExecutorService).setKeepAliveTime(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            ((ThreadPoolExecutor) mExecutorService).allowCoreThreadTimeOut(true);
        }

        /**
         * Each Task class wraps one plugin method so it runs on a pool thread while the caller
         * waits on its Future, logging before and after. An exception from the plugin reaches the
         * caller as an ExecutionException from Future.get.
         */
        private class TaskIPluginActivate implements Callable<Boolean> {
            private IPlugin mIPlugin;
            public TaskIPluginActivate(IPlugin plugin) {
                mIPlugin = plugin;
            }
            @Override
            public Boolean call() throws Exception {
                Boolean ret;
                L.i(TAG, "Start to activate plugin instance in thread pool ID is " + mIPlugin.getInstanceId() + " Situation ID is " + mIPlugin.getSituationId());
                ret = mIPlugin.active();
                L.i(TAG, "End activate plugin instance inside thread pool, result is " + ret);
                return ret;
            }
        }

        private class TaskIPluginIsActivate implements Callable<Boolean> {
            private IPlugin mIPlugin;
            public TaskIPluginIsActivate(IPlugin plugin) {
                mIPlugin = plugin;
            }
            @Override
            public Boolean call() throws Exception {
                Boolean ret;
                L.i(TAG, "Start to get isActivate status of plugin instance in thread pool ID is " + mIPlugin.getInstanceId() + " Situation ID is " + mIPlugin.getSituationId());
                ret = mIPlugin.isActive();
                L.i(TAG, "End get activate status of plugin instance inside thread pool, result is " + ret);
                return ret;
            }
        }

        private class TaskIPluginDeActivate implements Callable<Boolean> {
            private IPlugin mIPlugin;
            public TaskIPluginDeActivate(IPlugin plugin) {
                mIPlugin = plugin;
            }
            @Override
            public Boolean call() throws Exception {
                Boolean ret;
                L.i(TAG, "Start to DeActivate plugin instance in thread pool ID is " + mIPlugin.getInstanceId() + " Situation ID is " + mIPlugin.getSituationId());
                ret = mIPlugin.deActive();
                L.i(TAG, "End deActivate plugin instance inside thread pool, result is " + ret);
                return ret;
            }
        }

        private class TaskStateEvaluation implements Callable<Boolean> {
            private IStateBase mIStateBase;
            public TaskStateEvaluation(IStateBase plugin) {
                mIStateBase = plugin;
            }
            @Override
            public Boolean call() throws Exception {
                Boolean ret;
                L.i(TAG, "Start to getState in thread pool ID is " + mIStateBase.getInstanceId() + " Situation ID is " + mIStateBase.getSituationId());
                ret = mIStateBase.getState();
                L.i(TAG, "End get instance state inside thread pool, result is " + ret);
                return ret;
            }
        }

        private class TaskStateCastToTrigger implements Callable<Boolean> {
            private IStateBase mIStateBase;
            public TaskStateCastToTrigger(IStateBase plugin) {
                mIStateBase = plugin;
            }
            @Override
            public Boolean call() throws Exception {
                Boolean ret;
                L.i(TAG, "Start to castToTrigger in thread pool ID is " + mIStateBase.getInstanceId() + " Situation ID is " + mIStateBase.getSituationId());
                ret = mIStateBase.castToTrigger();
                L.i(TAG, "End castToTrigger inside thread pool, result is " + ret);
                return ret;
            }
        }


        private class TaskIPluginExpired implements Callable<Boolean> {
            private IPlugin mIPlugin;
            public TaskIPluginExpired(IPlugin plugin) {
                mIPlugin = plugin;
            }
            @Override
            public Boolean call() throws Exception {
                Boolean ret;
                L.i(TAG, "Start to get expired in thread pool ID is " + mIPlugin.getInstanceId() + " Situation ID is " + mIPlugin.getSituationId());
                ret = mIPlugin.expired();
                L.i(TAG, "End get expired inside thread pool, result is " + ret);
                return ret;
            }
        }

        /**
         * The action tasks return null, so their callers wait only for completion or timeout,
         * never for a result.
         */
        private class TaskTakeAction implements Callable<Void> {
            private IActionBase mIActionBase;
            public TaskTakeAction(IActionBase plugin) {
                mIActionBase = plugin;
            }
            @Override
            public Void call() throws Exception {
                L.i(TAG, "Start to take action in thread pool ID is " + mIActionBase.getInstanceId() + " Situation ID is " + mIActionBase.getSituationId());
                mIActionBase.takeAction();
                L.i(TAG, "End take action inside thread pool");
                return null;
            }
        }

        private class TaskRevokeAction implements Callable<Void> {
            private IActionBase mIActionBase;
            public TaskRevokeAction(IActionBase plugin) {
                mIActionBase = plugin;
            }
            @Override
            public Void call() throws Exception {
                L.i(TAG, "Start to revoke action in thread pool ID is " + mIActionBase.getInstanceId() + " Situation ID is " + mIActionBase.getSituationId());
                mIActionBase.revokeAction();
                L.i(TAG, "End revoke action inside thread pool");
                return null;
            }
        }

        /**
         * Submits the call and waits up to DEFAULT_TIMEOUT seconds. Any exception from get,
         * whether a timeout, an interruption or the plugin's own exception, yields false. So does
         * a null Boolean, whose unboxing throws inside the try. With both pool threads stuck in
         * timed-out calls, new tasks queue behind them and also time out after two seconds.
         */
        private boolean activateIPlugin(IPlugin plugin) {
            TaskIPluginActivate task = new TaskIPluginActivate(plugin);
            Future<Boolean> future = mExecutorService.submit(task);
            L.i(TAG, "Submit activate task done ID is " + plugin.getInstanceId() + " Situation ID is " + plugin.getSituationId());
            boolean ret;
            try {
                ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
                L.e(TAG, "Timeout in thread pool");
                ret = false;
            }
            L.i(TAG, "activate result is " + ret);
            return ret;
        }

        /**
         * A timeout reads as not active, so activeStates and activeActions then try to activate
         * the plugin, and deActiveStates and deActiveActions skip stopping it.
         */
        private boolean isActivatedIPlugin(IPlugin plugin) {
            TaskIPluginIsActivate task = new TaskIPluginIsActivate(plugin);
            Future<Boolean> future = mExecutorService.submit(task);
            L.i(TAG, "Submit isActivate task done ID is " + plugin.getInstanceId() + " Situation ID is " + plugin.getSituationId());

            boolean ret;
            try {
                ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
                L.e(TAG, "Timeout in thread pool");
                ret = false;
            }

            L.i(TAG, "isActivated result is " + ret);

            return ret;
        }

        private boolean deActivateIPlugin(IPlugin plugin) {
            TaskIPluginDeActivate task = new TaskIPluginDeActivate(plugin);
            Future<Boolean> future = mExecutorService.submit(task);
            L.i(TAG, "Submit deActivate task done ID is " + plugin.getInstanceId() + " Situation ID is " + plugin.getSituationId());
            boolean ret;
            try {
                ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
                //If can't stop, then assume that it has been stopped
                L.e(TAG, "Timeout in thread pool");
                // As a result, deActivate reaches UNKNOWN only when a plugin answers false
                // outright, not when it is slow or throws.
                ret = true;
            }
            L.i(TAG, "deActivate result is " + ret);
            return ret;
        }

        /**
         * A timeout or exception counts as an unsatisfied state, which makes isSituationSatisfied
         * false.
         */
        private boolean getState(IStateBase state) {
            TaskStateEvaluation task = new TaskStateEvaluation(state);
            Future<Boolean> future = mExecutorService.submit(task);
            L.i(TAG, "Submit getState task done ID is " + state.getInstanceId() + " Situation ID is " + state.getSituationId());
            boolean ret;
            try {
                ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
                L.e(TAG, "Timeout in thread pool");
                ret = false;
            }
            L.i(TAG, "getState result is " + ret);
            return ret;
        }

        private boolean castToTrigger(IStateBase state) {
            TaskStateCastToTrigger task = new TaskStateCastToTrigger(state);
            Future<Boolean> future = mExecutorService.submit(task);
            L.i(TAG, "Submit castToTrigger task done ID is " + state.getInstanceId() + " Situation ID is " + state.getSituationId());
            boolean ret;
            try {
                ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
                L.e(TAG, "Timeout in thread pool");
                ret = false;
            }
            L.i(TAG, "castToTrigger result is " + ret);
            return ret;
        }

        /**
         * A timeout or exception counts as not expired.
         */
        private boolean expiredIPlugin(IPlugin plugin) {
            TaskIPluginExpired task = new TaskIPluginExpired(plugin);
            Future<Boolean> future = mExecutorService.submit(task);
            L.i(TAG, "Submit expired task done ID is " + plugin.getInstanceId() + " Situation ID is " + plugin.getSituationId());

            boolean ret;
            try {
                ret = future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
              L.e(TAG, "Timeout in thread pool");
              ret = false;
            }
            L.i(TAG, "expired result is " + ret);
            return ret;
        }

        /**
         * Waits up to DEFAULT_TIMEOUT seconds and only logs failures, and callers get no result.
         * takeActions runs these one after another, so three slow actions can hold the caller for
         * about six seconds.
         */
        private void takeAction(IActionBase action) {
            TaskTakeAction task = new TaskTakeAction(action);
            Future<Void> future = mExecutorService.submit(task);
            L.i(TAG, "Submit takeAction task done ID is " + action.getInstanceId() + " Situation ID is " + action.getSituationId());
            try {
                future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
                L.e(TAG, "Timeout in thread pool");
            }
        }

        private void revokeAction(IActionBase action) {
            TaskRevokeAction task = new TaskRevokeAction(action);
            Future<Void> future = mExecutorService.submit(task);
            L.i(TAG, "Submit revokeAction task done ID is " + action.getInstanceId() + " Situation ID is " + action.getSituationId());
            try {
                future.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception e) {
                L.e(TAG, "Timeout in thread pool");
            }
        }

        /**
         * Requires a condition, meaning a created trigger or at least one created state, plus at
         * least one created action. Example: a trigger and two states whose action plugins all
         * failed to create give false, so activate returns false and activateSituation disables
         * the descriptor.
         */
        private boolean runnableSituation() {
            boolean haveCondition = false;
            boolean haveAction = false;

            if (mTrigger != null) {
                haveCondition = true;
            }
            if (mStates.size() > 0) {
                haveCondition = true;
            }
            if (mActions.size() > 0) {
                haveAction = true;
            }

            return haveCondition && haveAction;
        }

        /**
         * Starts states not already reporting active and stops at the first failure; states
         * started earlier stay active until activate's rollback stops them through deActiveStates.
         */
        private boolean activeStates() {
            boolean result = true;
            for (final IStateBase state: mStates.values()) {
                //Only activate states that are not active yet
                if (!isActivatedIPlugin(state)) {
                    if (!activateIPlugin(state)) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Tries every state that reports active, without stopping early, and returns false if any
         * stop answered false.
         */
        private boolean deActiveStates() {
            boolean result = true;

            for (final IStateBase state: mStates.values()) {
                if (isActivatedIPlugin(state)) {
                    if (!deActivateIPlugin(state)) {
                        result = false;
                    }
                }
            }

            return result;
        }

        /**
         * Same rule as activeStates, applied to actions.
         */
        private boolean activeActions() {
            boolean result = true;

            for (final IActionBase action : mActions.values()) {
                //Only activate actions that are not active yet
                if (!isActivatedIPlugin(action)) {
                    if (!activateIPlugin(action)) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        }

        private boolean deActiveActions() {
            boolean result = true;

            for (final IActionBase action : mActions.values()) {
                if (isActivatedIPlugin(action)) {
                    if (!deActivateIPlugin(action)) {
                        result = false;
                    }
                }
            }

            return result;
        }

        //activate FROM situation descriptor
        public boolean activate() {
            // Starts plugins in the order actions, states, trigger, and on failure stops
            // everything started so far: a failed state stops states and actions, a failed trigger
            // stops trigger, states and actions. The state ends OFF, UNKNOWN if any rollback stop
            // answered false, or ON on full success. A situation already ON returns true with no
            // plugin calls.
            boolean result = false;

            // A situation failing runnableSituation returns false and keeps its current state.
            if (runnableSituation()) {

                if (mCurrentState == ON) {
                    //Already activated
                    result = true;
                } else if (!activeActions()) {
                    //Take action first
                    L.e(TAG, "activate actions failed");
                    mCurrentState = OFF;
                    if (!deActiveActions()) {
                        //I'm in a hell
                        mCurrentState = UNKNOWN;
                    }
                } else if (!activeStates()) {
                    L.e(TAG, "activate states failed");
                    mCurrentState = OFF;
                    if (!deActiveStates()) {
                        //I'm in a hell
                        mCurrentState = UNKNOWN;
                    }

                    if (!deActiveActions()) {
                        //I'm in a hell
                        mCurrentState = UNKNOWN;
                    }
                } else if (mTrigger != null && !activateIPlugin(mTrigger)) {
                    L.e(TAG, "activate trigger failed");
                    mCurrentState = OFF;
                    if (!deActivateIPlugin(mTrigger)) {
                        //I'm in a hell
                        mCurrentState = UNKNOWN;
                    }

                    if (!deActiveStates()) {
                        //I'm in a hell
                        mCurrentState = UNKNOWN;
                    }

                    if (!deActiveActions()) {
                        //I'm in a hell
                        mCurrentState = UNKNOWN;
                    }
                } else {
                    mCurrentState = ON;
                    result = true;
                }
            }

            return result;
        }

        //deActivate FROM situation instance
        public boolean deActivate() {
            // Returns true at once when already OFF. Otherwise it marks OFF first, then stops the
            // trigger, the states and the actions, trying each even after a failure; any failed
            // stop leaves UNKNOWN and returns false. UNKNOWN is not OFF, so the next call retries
            // all three groups, and activate does not treat it as ON.
            boolean result = true;

            if (mCurrentState != OFF) {
                mCurrentState = OFF;

                if (mTrigger != null) {
                    if (!deActivateIPlugin(mTrigger)) {
                        //I'm in a hell
                        mCurrentState = UNKNOWN;
                    }
                }

                if (!deActiveStates()) {
                    //I'm in a hell
                    mCurrentState = UNKNOWN;
                }

                if (!deActiveActions()) {
                    //I'm in a hell
                    mCurrentState = UNKNOWN;
                }

                if (mCurrentState == UNKNOWN) {
                    result = false;
                }
            }

            return result;
        }

        /**
         * The trigger is asked first, then the states, and the first one answering true wins;
         * actions are not asked. With no trigger and no states the result is false.
         */
        public boolean expired() {
            boolean expired = false;

            if (mTrigger != null) {
                expired = expiredIPlugin(mTrigger);
                if (expired) {
                    return expired;
                }
            }

            for (final IStateBase state : mStates.values()) {
                expired = expiredIPlugin(state);
                if (expired) {
                    return expired;
                }
            }

            return expired;
        }

        /**
         * Bundles without a mime type are ignored. An existing bundle of the same type is removed
         * and the loop ends at once, so the list is not iterated after being changed, and the new
         * bundle is appended. Example: [a, b] plus a new a gives [b, a']. The lock on this
         * instance is shared with getData.
         */
        public void putData(Bundle data) {
            synchronized (this) {
                String mimeType = data.getString(IPlugin.KEY_MIME_TYPE);
                if ((mimeType == null) || mimeType.isEmpty()) {
                    return;
                }

                for (Bundle b : mData) {
                    String value = b.getString(IPlugin.KEY_MIME_TYPE);
                    if (value != null) {
                        if (value.equals(mimeType)) {
                            mData.remove(b);
                            break;
                        }
                    }
                }
                mData.add(data);
            }
        }

        /**
         * Results follow the order of the requested types, and a type listed twice returns its
         * bundle twice. The stored Bundle objects themselves are returned, and a null or empty
         * request gives an empty list.
         */
        public ArrayList<Bundle> getData(ArrayList<String> mimeTypes) {
            ArrayList<Bundle> ret = new ArrayList<Bundle>();

            synchronized (this) {
                if ((mimeTypes == null) || (mimeTypes.size() == 0)) {
                    return ret;
                }

                for (String type : mimeTypes) {
                    for (Bundle b : mData) {
                        String value = b.getString(IPlugin.KEY_MIME_TYPE);
                        if (value != null) {
                            if (value.equals(type)) {
                                ret.add(b);
                            }
                        }
                    }
                }
            }

            return ret;
        }

        /**
         * True when every created state answers true; it stops at the first false, gives true with
         * no states, and does not consult the trigger.
         */
        public boolean isSituationSatisfied() {
            boolean result = true;

            for (final IStateBase state : mStates.values()) {
                if (!getState(state)) {
                    result = false;
                    break;
                }
            }

            return result;
        }

        /**
         * Runs actions one at a time in map order, each waiting up to DEFAULT_TIMEOUT seconds; a
         * failing action does not stop the rest. revokeActions below follows the same pattern.
         */
        public void takeActions() {
            for (final IActionBase action : mActions.values()) {
                takeAction(action);
            }
        }

        public void revokeActions() {
            for (final IActionBase action : mActions.values()) {
                revokeAction(action);
            }
        }

        /**
         * Asks every state to cast itself to a trigger and ignores the answers; with a trigger
         * object present it does nothing.
         */
        public void possibleCastToTrigger() {
            if (mTrigger != null) {
                return;
            }
            for (final IStateBase state : mStates.values()) {
                castToTrigger(state);
            }
        }

        /**
         * Logs the scalar fields and each created plugin's parameter string for diagnostics.
         */
        public void dump() {
            L.i(TAG, "Dumping Situation Instance");
            L.i(TAG, "    ID = " + mDBId);
            L.i(TAG, "    Name = " + mName);
            L.i(TAG, "    Type = " + mType);
            L.i(TAG, "    Template = " + mTemplate);
            L.i(TAG, "    UniqueNumber = " + mUniqueNumber);
            L.i(TAG, "    On = " + mOn);
            L.i(TAG, "    CurrentState = " + mCurrentState);
            L.i(TAG, "    RevertAction = " + mRevertAction);
            L.i(TAG, "    Expired = " + mExpired);

            if (mTrigger != null) {
                L.i(TAG, "    ---------------------Trigger---------------------");
                L.i(TAG, "parameter is " + mTrigger.getParam());
            }
            if (mStates != null) {
                L.i(TAG, "    ---------------------States---------------------");
                for (final IStateBase state : mStates.values()) {
                   L.i(TAG, " parameter of state is " + state.getParam());
                }
            }
            if (mActions != null) {
                L.i(TAG, "    ---------------------Actions---------------------");
                for (final IActionBase action : mActions.values()) {
                    L.i(TAG, " parameter of action is " + action.getParam());
                }
            }
        }
    }
}
