package com.intel.awareness.AwareHub.QuickSettings;

import android.net.Uri;

/**
 * This file provides strings that will be used for animation and experience on different Activities.
 */
public final class AnimationVideo {
    /*
     * Holds constants only; not instantiable.
     */
    private AnimationVideo() {}

    /**
     * Raw video resource names meant to be passed to getUri.
     */
    public static final String ANIM_ADD_WIDGET = "anim_add_widget";

    public static final String ANIM_GESTURE = "anim_gesture";
    public static final String ANIM_MUTE = "anim_mute";
    public static final String ANIM_HUNGUP = "anim_hungup";
    public static final String ANIM_PHONE_CONTROL = "anim_phone_control";

    public static final String ANIM_EAR_TOUCH = "anim_ear_touch";
    public static final String ANIM_EAR_TOUCH_BACK = "anim_ear_touch_back";

    /** prefix for android resource reference. */
    public static final String ANDROID_RESOURCE = "android.resource://";
    /** path to raw folder of our app. */
    public static final String RAW_RESOURCE_PATH = "raw";

    /**
     * Builds the resource Uri of a raw video.
     * @param videoName name of the raw video resource, suggested to reference from the public constants in this file.
     * @param pkgName package the video resource belongs to
     * @return the Uri "android.resource://" + pkgName + "/raw/" + videoName
     */
    public static Uri getUri(final String videoName, final String pkgName) {
        return Uri.parse(ANDROID_RESOURCE + pkgName + "/" + RAW_RESOURCE_PATH + "/" + videoName);
    }
}
