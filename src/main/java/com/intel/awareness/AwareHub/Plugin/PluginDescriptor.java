/*
 * Describes one plugin entry (database id, name, package, APK path, class, configurator activity,
 * type bits, MIME type, version and hidden flag) and carries it across processes as a Parcelable.
 * The nested TYPE classes test bit flags in the type value, dumplicate clones an entry, sameAs
 * compares two entries, and dump logs every field. An entry is built either from explicit values
 * or by reading a Parcel back in the order writeToParcel wrote it.
 */
package com.intel.awareness.AwareHub.Plugin;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class PluginDescriptor implements Parcelable {
    private static final String TAG = "PluginDescriptor";
        
    public static final String PLUGIN_TYPE = "plugin_type";
    public static final String PACKAGE_NAME = "package_name";
    public static final String CLASS_NAME = "class_name";
    public static final String APK_PATH = "apk_path";
    public static final String HIDDENN = "hidden";
    public static final String PLUIGN_NAME = "plugin_name";
    public static final String CONFIGURATOR_ACTIVITY = "configurator_activity";
    public static final String VERSION = "version";
    public static final String MIME_TYPE = "mime_type";
    
    /**
     * Named values for the hidden flag field.
     */
    public static final int PUBLIC = 0;
    public static final int HIDDEN = 1;
    
    /**
     * Type bits: TRIGGER is 1, STATE is 2 and ACTION is 4, so one type value can carry several;
     * for example 5 sets TRIGGER and ACTION, and 3 sets both condition bits. Each checkType masks
     * its own bit and compares the result with zero.
     */
    public static class TYPE {
        private static int ZERO = 0x00000000;
        public static class CONDITION {
            public static class TRIGGER {
                public static int VALUE = 0x00000001;
                public static boolean checkType(int sit_type) {
                    return (VALUE & sit_type) != ZERO;
                }
            }
            public static class STATE {
                public static int VALUE = 0x00000002;
                public static boolean checkType(int sit_type) {
                    return (VALUE & sit_type) != ZERO;
                }    
            }
            /**
             * True if either condition bit is set; a type of 4 alone gives false here, while 2 or
             * 3 gives true.
             */
            public static boolean checkType(int sit_type) {
                return STATE.checkType(sit_type) || TRIGGER.checkType(sit_type);
            }
        }
        public static class ACTION {
            public static int VALUE = 0x00000004;
            public static boolean checkType(int sit_type) {
                return (VALUE & sit_type) != ZERO;
            }
        }
    }
    
    public static final String PLUGIN_NAME_AIRPLANE_MODE = "Airplane Mode Plug-in";
    public static final String PLUGIN_NAME_SLEEPING_CONTEXT_STATE = "Sleeping Context State Plug-in";
    public static final String PLUGIN_NAME_PHONE_STATE = "Phone State Plug-in";
    public static final String PLUGIN_NAME_APP_LAUNCHER = "App Launcher Plug-in";
    public static final String PLUGIN_NAME_AUDIO_CLASSIFIER = "Audio Classifier Plug-in";
    public static final String PLUGIN_NAME_CALENDAR_MEETING_STATE = "Calendar Meeting State Plug-in";
    public static final String PLUGIN_NAME_CELLULAR_DATA = "Cellular Data Plug-in";
    public static final String PLUGIN_NAME_GESTURE = "GestureFlick Plug-in";
    public static final String PLUGIN_NAME_MEETING_CONTEXT_STATE = "Meeting Context State Plug-in";
    public static final String PLUGIN_NAME_MEETING_CONTEXT_WRITER = "Meeting Context Writer Plug-in";
    public static final String PLUGIN_NAME_MUSIC_CONTROLLER = "Music Controller Plug-in";
    public static final String PLUGIN_NAME_MUSIC_CONTROLLER_SMART = "Music Controller Smart Plug-in";
    public static final String PLUGIN_NAME_NOTIFICATION_REMINDER = "Notification Reminder Plug-in";
    public static final String PLUGIN_NAME_PLACE_CONDITION = "Place Condition Plug-in";
    public static final String PLUGIN_NAME_PLACE_ACTION = "Place Action Plug-in";
    public static final String PLUGIN_NAME_POI = "Location Plug-in";
    public static final String PLUGIN_NAME_POWER_CONNECT = "Power Connect Plug-in";
    public static final String PLUGIN_NAME_POWER_STATE = "Power State Plug-in";
    public static final String PLUGIN_NAME_PROXIMITY = "Proximity Plug-in";
    public static final String PLUGIN_NAME_RINGER_ALERT = "Ringer Alert Plug-in";
    public static final String PLUGIN_NAME_SCREEN_STATE = "Screen State Plug-in";
    public static final String PLUGIN_NAME_SILENT_MODE = "Silent Mode Plug-in";
    public static final String PLUGIN_NAME_SLEEPING_CONTEXT_WRITER = "Sleeping Context Writer Plug-in";
    public static final String PLUGIN_NAME_SMS_SENDER = "SMS Sender Plug-in";
    public static final String PLUGIN_NAME_SPEAKER_CONTROLLER = "Speaker Controller Plug-in";
    public static final String PLUGIN_NAME_SMS = "Sms Plug-in";
    public static final String PLUGIN_NAME_TIMEPERIOD = "TimePeriod Plug-in";
    public static final String PLUGIN_NAME_TTS = "TTS Plug-in";
    public static final String PLUGIN_NAME_VIBRATE = "Vibrate Plug-in";
    public static final String PLUGIN_NAME_WALLPAPER = "Wallpaper Plug-in";
    public static final String PLUGIN_NAME_BLUETOOTH_CONTROLLER = "BlueTooth Controller Plug-in";
    public static final String PLUGIN_NAME_WIFI_CONTROLLER = "Wifi Controller Plug-in";
    public static final String PLUGIN_NAME_GESTURE_PHONE_CONTROLLER = "GesturePhoneController Plug-in";
    public static final String PLUGIN_NAME_PHONE_NUMBER_MODIFER = "PhoneNumberModifier Plug-in";
    public static final String PLUGIN_NAME_TERMINAL_STATE = "Terminal State Plug-in";

    public static final String PLUGIN_NAME_ACTIVITY = "Activity Plug-in";
    public static final String PLUGIN_NAME_TIMER = "Timer Plug-in";
    public static final String PLUGIN_NAME_PHONE_CONTROLLER = "Phone Controller Plug-in";
    public static final String PLUGIN_NAME_FOREGROUND_ACTIVITY = "Foreground Activity Plug-in";
    public static final String PLUGIN_NAME_UNLOCKER = "Unlocker Plug-in";
    public static final String PLUGIN_NAME_TERMINAL = "Terminal Plug-in";
    public static final String PLUGIN_NAME_SCREEN_SECURITY_CONTROLLER = "Screen Security Controller Plug-in";
    
	/**
	 * Database id; generateChangeSet copies it from an old entry onto that entry's updated
	 * replacement.
	 */
	public int mDBId = -1;
    public String mPkgName;
    public String mApkPath;
    public String mClassName;
    public String mPluginName;
    public String mConfiguratorActivityName;
    /**
     * Bit set tested by the TYPE classes.
     */
    public int mType;
    public int mHidden;
    public int mVersion;
    public String mMimeType;
	
    public PluginDescriptor(int id, String pluginName, String packageName, String apkPath,
            String className, String configuratorActivityName,
            int type, String mimetype, int version, int hidden) {
        this.mDBId = id;
        this.mPluginName = pluginName;
        this.mPkgName = packageName;
        this.mApkPath = apkPath;
        this.mClassName = className;
        this.mConfiguratorActivityName = configuratorActivityName;
        this.mType = type;
        this.mMimeType = mimetype;
        this.mVersion = version;
        this.mHidden = hidden;
    }
       
	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field must be done in both places, or values shift into the wrong fields.
	 */
	public PluginDescriptor(Parcel in) {
		mDBId = in.readInt();
		mPluginName = in.readString();
		mPkgName = in.readString();
		mApkPath = in.readString();
		mClassName = in.readString();
		mConfiguratorActivityName = in.readString();
		mType = in.readInt();
		mMimeType = in.readString();
		mVersion = in.readInt();
		mHidden = in.readInt();
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mDBId);
		dest.writeString(mPluginName);
		dest.writeString(mPkgName);
		dest.writeString(mApkPath);
		dest.writeString(mClassName);
		dest.writeString(mConfiguratorActivityName);
		dest.writeInt(mType);
		dest.writeString(mMimeType);
		dest.writeInt(mVersion);
		dest.writeInt(mHidden);
    }

	/**
	 * Needed by Parcelable to rebuild entries; it hands each Parcel to the Parcel constructor.
	 */
	public static final Parcelable.Creator<PluginDescriptor> CREATOR = new Parcelable.Creator<PluginDescriptor>() {
		public PluginDescriptor createFromParcel(Parcel in) {
			return new PluginDescriptor(in);
		}

		public PluginDescriptor[] newArray(int size) {
			return new PluginDescriptor[size];
		}
	};

    /**
     * Builds a new descriptor with every field copied, so a caller can change the copy, such as
     * its mDBId, without touching this one; the string fields point to the same immutable objects.
     */
    public PluginDescriptor dumplicate() {
        return new PluginDescriptor(mDBId, mPluginName, mPkgName, mApkPath, mClassName,
        		mConfiguratorActivityName, mType, mMimeType, mVersion, mHidden);
    }

    /**
     * Compares package, class, plugin and configurator names, type, hidden flag and version;
     * database id, APK path and MIME type are left out, so entries differing only in those count
     * as the same. The argument's compared string fields must be non-null, since equals is called
     * on them.
     */
    public boolean sameAs(PluginDescriptor pd) {
        return pd.mPkgName.equals(mPkgName) && pd.mClassName.equals(mClassName)
                && pd.mPluginName.equals(mPluginName)
                && pd.mConfiguratorActivityName.equals(mConfiguratorActivityName)
                && pd.mType == mType && pd.mHidden == mHidden && pd.mVersion == mVersion;
    }

    /**
     * Logs each field at info level under the class tag, one line per field.
     */
    public void dump() {
        Log.i(TAG, "id = " + mDBId);
        Log.i(TAG, "plugin name = " + mPluginName);
        Log.i(TAG, "packagename = " + mPkgName);
        Log.i(TAG, "apkPath = " + mApkPath);
        Log.i(TAG, "className = " + mClassName);
        Log.i(TAG, "configuratorActivityName = " + mConfiguratorActivityName);
        Log.i(TAG, "type = " + mType);
        Log.i(TAG, "mimetype = " + mMimeType);
        Log.i(TAG, "version = " + mVersion);
        Log.i(TAG, "hidden = " + mHidden);
    }
}
