/*
 * Caches the situation, category, plugin and history data that callers hand in, so the settings UI
 * can read views that are already split and filtered. setSituations sorts each descriptor into a
 * template, expired or normal map, and both it and setSituationCategories rebuild the category
 * groups from the normal situations. Situation data is guarded by one lock object and plugin data
 * by another, while history is guarded by a lock string the caller passes in. setHistory reads the
 * normal situations and categories, so those setters should run before it. Plugin icons and
 * instances are built on demand and cached until setPlugins replaces the plugin map.
 */
package com.intel.awareness.AwareHub.SettingPanel;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.intel.awareness.AwareHub.Plugin.IPlugin;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.Service.MechanismReflection.PluginClassLoader;
import com.intel.awareness.AwareHub.Service.SituationCategory;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;
import com.intel.awareness.AwareHub.Service.SituationHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a data buffer to cache all the information that User Interface need for display.
 * 
 * Start discard information not interested in Normal only situations to avoid UI computing anywhere.
 * Start grouping situations by their category
 *
 */
@SuppressLint("UseSparseArrays")
public final class InfoHolder {

	/**
	 * isSituationHidden returns HIDE for a hidden situation and !HIDE for a visible one.
	 */
	public static final boolean HIDE = true;
	private static final String TAG = "InfoHolder";
	/**
	 * Created on the first getInstance call; the context from that first call is kept, and later
	 * calls ignore their argument.
	 */
	private static InfoHolder sInstance = null;
	private Context mContext;

	/**
	 * Built by groupSituations, one group per category plus a default group with mCategoryId -1
	 * that collects situations whose mType matches no known category.
	 */
	public class SituationGroup
	{
		//mId equals SituationCategory.mDBId
		int mCategoryId = -1;
		String mCategoryName = null;
		//Situation here is all normal(not expired-only, not template-only)
		ArrayList<SituationDescriptor> mSituations;
		/**
		 * The default group keeps these initial values, so it counts as mutable and
		 * getSituationGroups never filters it out.
		 */
		int mMutable = 1;
		int mHidden = 0;
	};
	
	/**
	 * Every non-null descriptor from the last setSituations call, whether template, expired or
	 * normal.
	 */
	private HashMap<Integer, SituationDescriptor> mSituationsAll = new HashMap<Integer, SituationDescriptor>();
	private HashMap<Integer, PluginDescriptor> mPlugins = new HashMap<Integer, PluginDescriptor>();
	private HashMap<Integer, SituationHistory> mHistory = new HashMap<Integer, SituationHistory>();
	private HashMap<Integer, SituationCategory> mSituationCategories = new HashMap<Integer, SituationCategory>();
	//HashMap mapping DBIds to expired Situations
	private HashMap<Integer, SituationDescriptor> mSituationsExpired = new HashMap<Integer, SituationDescriptor>();
	//HashMap mapping DBIds to template Situations.
	private HashMap<Integer, SituationDescriptor> mSituationsTemplate = new HashMap<Integer, SituationDescriptor>();
	//HashMap mapping DBIds to normal Situations.
	private HashMap<Integer, SituationDescriptor> mSituationsNormal = new HashMap<Integer, SituationDescriptor>();
	//HashMap mapping DBIds to where on time is not null and off time is null
	private HashMap<Integer, SituationHistory> mOnHistory = new HashMap<Integer, SituationHistory>();
	//HashMap mapping DBIds to where off time is not null
	private HashMap<Integer, SituationHistory> mOffHistory = new HashMap<Integer, SituationHistory>();
	//Key situation group
	private ArrayList<SituationGroup> mSituationGroups = new ArrayList<SituationGroup>();
	
	/**
	 * Icons filled lazily by getPluginDrawable and emptied by setPlugins.
	 */
	private Map<Integer, Drawable> mCacheDrawables = new HashMap<Integer, Drawable>();
	private HashMap<Integer, IPlugin> mInstances = new HashMap<Integer, IPlugin>();

	private PluginClassLoader mLoader;
	
	//All the locks
	private String mSituationLock = new String("situationLock");
	/**
	 * Each lock is created with new String, so it is a distinct object; an interned literal could
	 * be shared with other code locking on the same text.
	 */
	private String mPluginLock = new String("pluginLock");
	
	public static InfoHolder getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new InfoHolder(context);
		}
		
		return sInstance;
	}
	
	private InfoHolder(Context context) {
		this.mContext = context;
		this.mLoader = PluginClassLoader.getInstance();
	}

	/**
	 * Grouping by category
	 */
	private void groupSituations()
	{
		//Create groups
		mSituationGroups.clear();
		// One empty group per category, copying its id, name and flags.
		for (SituationCategory sc : mSituationCategories.values())
		{
			SituationGroup sg = new SituationGroup();
			sg.mCategoryId = sc.mDBId;
			sg.mCategoryName = sc.mName;
			sg.mMutable = sc.mMutable;
			sg.mHidden = sc.mHidden;
			sg.mSituations = new ArrayList<SituationDescriptor>();
			mSituationGroups.add(sg);
		}
		
		//Create default group
		SituationGroup sig = new SituationGroup();
		sig.mSituations = new ArrayList<SituationDescriptor>();
		// The default group is added after all category groups, with id -1 and a null name.
		mSituationGroups.add(sig);
		
		//Only normal to avoid foolish duplicate processing
		for (SituationDescriptor sd : mSituationsNormal.values())
		{
			// mType is used as a category key. For example, mType 7 with no category keyed 7
			// becomes -1 and goes to the default group.
			int targetCategory = sd.mType;
			if (!mSituationCategories.containsKey(targetCategory))
			{
				targetCategory = -1;
			}
			
			SituationGroup targetGroup = null;
			for (SituationGroup sg : mSituationGroups)
			{
				if (sg.mCategoryId == targetCategory)
				{
					targetGroup = sg;
					break;
				}
			}
			// Reached only when no group carries the target id, e.g. when a category's map key
			// differs from its mDBId; the new group keeps id -1 and a null name.
			if (targetGroup == null)
			{
				targetGroup = new SituationGroup();
				mSituationGroups.add(targetGroup);
			}
			// Only a group created just above can still have a null list.
			if (targetGroup.mSituations == null)
			{
				targetGroup.mSituations = new ArrayList<SituationDescriptor>();
			}
			targetGroup.mSituations.add(sd);
		}
	}
	
	/**
	 * A situation is hidden only when its category exists and has mHidden 1; an unknown category
	 * counts as visible.
	 */
	private boolean isSituationHidden(SituationDescriptor sd)
	{
		boolean hidden = HIDE;
		
		SituationCategory targetCategory = mSituationCategories.get(sd.mType);
		if (targetCategory != null)
		{
			if (targetCategory.mHidden == 1)
			{
				hidden = HIDE;
			}
			else
			{
				hidden = !HIDE;
			}
		}
		else
		{
			hidden = !HIDE;
		}
		
		return hidden;
	}
	
	/**
	 * Shallow copy
	 * 
	 * @param situationCategories
	 */
	public void setSituationCategories(HashMap<Integer, SituationCategory> situationCategories)
	{
		synchronized (mSituationLock) {
			// A null argument leaves the current categories and groups untouched.
			if (situationCategories != null) {
				mSituationCategories.clear();
				for (Integer key : situationCategories.keySet()) {
					mSituationCategories.put(key, situationCategories.get(key));
				}
				
				// Regrouping is needed here because group membership depends on which categories
				// exist.
				groupSituations();
			}
		}
	}
	
	/**
	 * Shallow Copy
	 * @param situations
	 */
	public void setSituations(HashMap<Integer, SituationDescriptor> situations) {
		synchronized (mSituationLock) {
			if (situations != null) {
				mSituationsAll.clear();
				mSituationsExpired.clear();
				mSituationsTemplate.clear();
				mSituationsNormal.clear();
				for (Integer i : situations.keySet()) {
					SituationDescriptor sd = situations.get(i);
					if (sd != null) {
						mSituationsAll.put(i, sd);
						// Template is checked first, so a descriptor with both mTemplate 1 and
						// mExpired 1 lands only in the template map.
						if (sd.mTemplate == 1) {
							mSituationsTemplate.put(i, sd);
						} else if (sd.mExpired == 1) {
							mSituationsExpired.put(i, sd);
						} else {
							mSituationsNormal.put(i, sd);
						}
					}
				}
				groupSituations();
			}
		}
	}

	/**
	 * shallow copy, reference for read only
	 * 
	 * @return
	 */
	public HashMap<Integer, SituationDescriptor> getAllSituations() {
		synchronized (mSituationLock) {
			// This is the same map object that setSituations clears and refills; the lock is
			// released as soon as it is returned.
			return mSituationsAll;
		}
	}

	/**
	 * Shallow copy, reference for read only
	 * 
	 * @return
	 */
	public HashMap<Integer, SituationDescriptor> getExpiredSituations() {
		synchronized (mSituationLock) {
			return mSituationsExpired;
		}
	}

	/**
	 * Shallow copy, reference for read only
	 * 
	 * @return
	 */
	public HashMap<Integer, SituationDescriptor> getTemplateSituations() {
		synchronized (mSituationLock) {
			return mSituationsTemplate;
		}
	}

	/**
	 * Shallow copy
	 * @return
	 */
	public HashMap<Integer, SituationDescriptor> getNormalSituations()
	{
		synchronized (mSituationLock) {
			
			// A new map is built on each call. It leaves out situations in hidden categories and
			// is keyed by mDBId rather than by the caller's original key.
			HashMap<Integer, SituationDescriptor> ret = new HashMap<Integer, SituationDescriptor>();
			
			for (SituationDescriptor sd : mSituationsNormal.values())
			{
				if (!isSituationHidden(sd)) {
					ret.put(sd.mDBId, sd);
				}
			}
			
			return ret;
		}
	}

	/**
	 * Shallow copy
	 * @return
	 */
	public HashMap<Integer, SituationCategory> getSituationCategories()
	{
		synchronized (mSituationLock) {
			
			HashMap<Integer, SituationCategory> ret = new HashMap<Integer, SituationCategory>();
			for (SituationCategory sc : mSituationCategories.values())
			{
				if (sc.mHidden == 1) {
					continue;
				} else {
					ret.put(sc.mDBId, sc);
				}
			}
			return ret;
		}
	}
	
	public ArrayList<SituationGroup> getSituationGroups()
	{
		synchronized (mSituationLock) {
			ArrayList<SituationGroup> ret = new ArrayList<SituationGroup>();
			for (SituationGroup sg : mSituationGroups)
			{
				// mHidden was copied from the category when the group was built. The list is new,
				// but the group objects inside it are shared.
				if (sg.mHidden == 1) {
					continue;
				} else {
					ret.add(sg);
				}
			}
			
			return ret;
		}
	}
	
	/**
	 * Shallow copy
	 * In sync block
	 * 
	 * @param plugins
	 */
	public void setPlugins(HashMap<Integer, PluginDescriptor> plugins) {
		synchronized (mPluginLock) {
			if (plugins != null) {
				mPlugins.clear();
				// Both caches are emptied with the descriptors, so a cached icon or instance is
				// never served for a plugin id after its descriptor has been replaced.
				mCacheDrawables.clear();
				mInstances.clear();
				for (Integer i : plugins.keySet()) {
					mPlugins.put(i, plugins.get(i));
				}
			}
		}
	}


	/**
	 * Reference for read only
	 * 
	 * @return
	 */
	public HashMap<Integer, PluginDescriptor> getPlugins() {
		synchronized (mPluginLock) {
			return mPlugins;
		}
	}

	/**
	 * Shallow copy
	 * In sync block
	 * 
	 * @param history
	 */
	public void setHistory(HashMap<Integer, SituationHistory> history, String lock) {
		// Locking is by object identity, so callers must pass the same String instance here, to
		// the history getters and to the sorter input for these calls to exclude each other.
		synchronized (lock) {
			if (history != null) {
				mHistory.clear();
				mOnHistory.clear();
				mOffHistory.clear();
				for (Integer i : history.keySet()) {
					SituationHistory sh = history.get(i);
					if (sh != null) {
						// Every non-null entry is kept here. Only entries of visible normal
						// situations also go into the on or off map.
						mHistory.put(i, sh);
						
						// This relies on mSituationsNormal from an earlier setSituations call; an
						// entry whose situation is not there yet is left out of both on and off
						// maps.
						SituationDescriptor sd = mSituationsNormal.get(sh.mSituationId);
						if (sd == null) {
							continue;
						}
						//Put it into OnOff history purpose
						if (isSituationHidden(sd))
						{
							continue;
						}
						// An entry with both times set or both null is logged by isOnHistory and
						// lands in the off map.
						if (isOnHistory(sh))
						{
							mOnHistory.put(i, sh);
						} else
						{
							//Off History
							mOffHistory.put(i, sh);
						}
					}
				}
			}
		}
	}

	public HashMap<Integer, SituationHistory> getAllHistory(String lock) {
		synchronized (lock) {
			return mHistory;
		}
	}

	public HashMap<Integer, SituationHistory> getOnHistory(String lock) {
		synchronized (lock) {
			return mOnHistory;
		}
	}

	public HashMap<Integer, SituationHistory> getOffHistory(String lock) {
		synchronized (lock) {
			return mOffHistory;
		}
	}

	/**
	 * True if on history
	 * False if off history
	 * 
	 * @param sh
	 * @return
	 */
	public static boolean isOnHistory(SituationHistory sh)
	{
		boolean bOn = false;
		// On means started and not yet ended. For example, onTime set and offTime null gives true,
		// and offTime set with onTime null gives false.
		if (sh.mOnTime != null && sh.mOffTime == null)
		{
			bOn = true;
		} else
		{
			if (sh.mOffTime != null && sh.mOnTime == null)
			{
				bOn = false;
			} else
			{
				// When both times are set or both are null, the result stays false after logging.
				Log.e(TAG, "WTF! Situation History not ON and not OFF!");
			}
		}
		return bOn;
	}
	

	/**
	 * Get drawable from cache or fetch and cache
	 * 
	 * @param pluginId
	 * @return
	 */
	public Drawable getPluginDrawable(int pluginId) {
		Drawable drawable;
		// Cache hits are returned without taking mPluginLock.
		if (mCacheDrawables.containsKey(pluginId)) {
			drawable = mCacheDrawables.get(pluginId);
		} else {
			PluginDescriptor pd = mPlugins.get(pluginId);
			if (pd != null) {
				try {
					PackageManager pk = mContext.getPackageManager();
					ComponentName cn = new ComponentName(pd.mPkgName, pd.mConfiguratorActivityName);
					// The icon comes from the plugin's configurator activity and is cached under
					// the plugin id.
					mCacheDrawables.put(pluginId, pk.getActivityIcon(cn));
					return mCacheDrawables.get(pluginId);
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "Can't find image for plugin " + pd.mPkgName);
				}
			}
			// Fallback for an unknown plugin or a missing activity. It is not cached, so the
			// lookup is retried on the next call.
			drawable = mContext.getResources().getDrawable(R.drawable.noti_aware_hub);
		}
		return drawable;
	}

	/**
	 * Get IPlugin instance from cache or create one and cache
	 * 
	 * @param pluginId
	 * @return
	 */
	public IPlugin getPluginInstance(int pluginId) {
		IPlugin ret = null;
		synchronized (mPluginLock) {
			// The whole lookup runs under mPluginLock, so concurrent callers get the same cached
			// instance for an id.
			if (mInstances.containsKey(pluginId)) {
				ret = mInstances.get(pluginId);
			} else {
				PluginDescriptor pd = mPlugins.get(pluginId);
				if (pd == null) {
					ret = null;
				} else {
					// When the loader returns null or instantiation throws, null is returned and
					// nothing is cached, so a later call tries again.
					Class<?> cls = mLoader.getPluginClass(pd, mContext);
					if (null != cls) {
						try {
							// Needs an accessible no-argument constructor; the context is set
							// before the instance is cached.
							ret = (IPlugin) cls.newInstance();
							ret.setContext(mContext);
							mInstances.put(pluginId, ret);
						} catch (InstantiationException e) {
							Log.e(TAG, "Failed To Create Instance Of Plugin " + pluginId + " " + e.getMessage());
						} catch (IllegalAccessException e) {
							Log.e(TAG, "Failed To Create Instance Of Plugin " + pluginId + " " + e.getMessage());
						}
					}
				}
			}
		}

		return ret;
	}
	
	public SituationDescriptor getNormalSituationOfId(int id)
	{
		synchronized (mSituationLock) {
			return mSituationsNormal.get(id);
		}
	}
	
	public SituationDescriptor getNormalSituationOfUniqueId(String id)
	{
		synchronized (mSituationLock) {
			SituationDescriptor ret = null;
			// Linear scan that returns the first match, or null when none matches.
			for (SituationDescriptor sd : mSituationsNormal.values())
			{
				if (sd.mUniqueNumber.equals(id))
				{
					ret = sd;
					break;
				}
			}
			return ret;
		}
	}
}
