/*
 * Defines the contract a plugin offers its host, together with the string constants that plugins
 * share. Setters take a Context, a parameter string, an instance id, a situation id and an
 * IConditionHandler. The methods active and deActive switch the plugin on and off, and isActive
 * reports which of the two it is in. The handler is the plugin's route back to the host: its
 * handleState and handleTrigger take the instance id, while postData, getData and its restart
 * calls take the situation id. The constants name MIME types under an aware/ prefix, and each type
 * is followed by the VALUE_* strings listed for it.
 */
package com.intel.awareness.AwareHub.Plugin;

import android.content.Context;

public interface IPlugin {
    /**
     * These key strings are named for the parameter and description that setParam, getParam and
     * getDescription pass as plain strings.
     */
    public static final String PARAM_EXTRA  = "iplugin-param-extra";
    public static final String DESCRIPTION_EXTRA  = "iplugin-description-extra";
    /**
     * Key names for a MIME type and a value; each VALUE_* group below sits under the MIME_TYPE_*
     * string it belongs to.
     */
    public static final String KEY_MIME_TYPE = "key_mime_type";
    public static final String KEY_VALUE = "key_value";

    // gesture-glyph
    public static final String MIME_TYPE_GESTURE_GLYPH = "aware/gesture-glyph";
    /**
     * Glyphs cover the digits zero to nine and two ear-touch forms, with NONE as the empty value.
     */
    public static final String VALUE_GESTURE_GLYPH_NONE = "gesture_glyph_none";
    public static final String VALUE_GESTURE_GLYPH_NUMBER_ZERO = "gesture_glyph_number_zero";
    public static final String VALUE_GESTURE_GLYPH_NUMBER_ONE = "gesture_glyph_number_one";
    public static final String VALUE_GESTURE_GLYPH_NUMBER_TWO = "gesture_glyph_number_two";
    public static final String VALUE_GESTURE_GLYPH_NUMBER_THREE = "gesture_glyph_number_three";
    public static final String VALUE_GESTURE_GLYPH_NUMBER_FOUR = "gesture_glyph_number_four";
    public static final String VALUE_GESTURE_GLYPH_NUMBER_FIVE = "gesture_glyph_number_five";
    public static final String VALUE_GESTURE_GLYPH_NUMBER_SIX = "gesture_glyph_number_six";
    public static final String VALUE_GESTURE_GLYPH_NUMBER_SEVEN = "gesture_glyph_number_seven";
    public static final String VALUE_GESTURE_GLYPH_NUMBER_EIGHT = "gesture_glyph_number_eight";
    public static final String VALUE_GESTURE_GLYPH_NUMBER_NINE = "gesture_glyph_number_nine";
    public static final String VALUE_GESTURE_GLYPH_EAR_TOUCH_BACK = "gesture_glyph_ear_touch_back";
    public static final String VALUE_GESTURE_GLYPH_EAR_TOUCH = "gesture_glyph_ear_touch";

    // gesture-flick
    public static final String MIME_TYPE_GESTURE_FLICK = "aware/gesture-flick";
    /**
     * There are four single flick directions, two doubled left and right flicks, and NONE.
     */
    public static final String VALUE_GESTURE_FLICK_NONE = "gesture_flick_none";
    public static final String VALUE_GESTURE_FLICK_UPFLICK = "gesture_flick_upflick";
    public static final String VALUE_GESTURE_FLICK_DOWNFLICK = "gesture_flick_downflick";
    public static final String VALUE_GESTURE_FLICK_LEFTFLICK = "gesture_flick_leftflick";
    public static final String VALUE_GESTURE_FLICK_RIGHTFLICK = "gesture_flick_rightflick";
    public static final String VALUE_GESTURE_FLICK_LEFTFLICKTWICE = "gesture_flick_leftflicktwice";
    public static final String VALUE_GESTURE_FLICK_RIGHTFLICKTWICE = "gesture_flick_rightflicktwice";

    // types of human speech and noise
    public static final String MIME_TYPE_AUDIO_TYPE = "aware/audio-type";
    public static final String VALUE_AUDIO_TYPE_NONE = "audio_type_none";
    public static final String VALUE_AUDIO_TYPE_MALE = "audio_type_male";
    public static final String VALUE_AUDIO_TYPE_FEMALE = "audio_type_female";
    public static final String VALUE_AUDIO_TYPE_CROWD = "audio_type_crowd";
    public static final String VALUE_AUDIO_TYPE_MOTION = "audio_type_motion";
    public static final String VALUE_AUDIO_TYPE_MUSIC = "audio_type_music";
    public static final String VALUE_AUDIO_TYPE_MECHANICAL = "audio_type_mechanical";

    // sms
    public static final String MIME_TYPE_SMS_TEXT = "aware/sms-text";
    /**
     * The SMS and TTS types have no VALUE_* set, unlike every other group in this interface.
     */
    public static final String MIME_TYPE_SMS_PHONENUMBER = "aware/sms-phonenumber";

    // terminal
    public static final String MIME_TYPE_TERMINAL_TYPE = "aware/terminal";
    /**
     * Each of face, portrait and landscape comes as both an up value and a down value.
     */
    public static final String VALUE_TERMINAL_TYPE_NONE = "terminal_type_none";
    public static final String VALUE_TERMINAL_TYPE_FACEUP = "terminal_type_face_up";
    public static final String VALUE_TERMINAL_TYPE_FACEDOWN = "terminal_type_face_down";
    public static final String VALUE_TERMINAL_TYPE_PORTRAITUP = "terminal_type_portrait_up";
    public static final String VALUE_TERMINAL_TYPE_PORTRAITDOWN = "terminal_type_portrait_down";
    public static final String VALUE_TERMINAL_TYPE_LANDSCAPEUP = "terminal_type_landscape_up";
    public static final String VALUE_TERMINAL_TYPE_LANDSCAPEDOWN = "terminal_type_landscape_down";

    // tts-text
    public static final String MIME_TYPE_TTS_TEXT = "aware/tts-text";

    public void setContext(Context context);
    /**
     * setParam, expired and the lifecycle calls below return booleans; the interface itself leaves
     * the meaning of true and false to each implementation.
     */
    public boolean setParam(String param);
    public String getParam();
    public String getDescription();
    public boolean expired();

    /**
     * Instance and situation ids are separate ints; a plugin holds both, so that handler calls can
     * be addressed with whichever one the handler method expects.
     */
    public int getInstanceId();
    public void setInstanceId(int instance_id);
    public int getSituationId();
    public void setSituationId(int situation_id);

    public boolean active();
    public boolean deActive();
    public boolean isActive();
    public void setConditionHandler(IConditionHandler handler);
    /**
     * Unlike IConditionHandler.registerRestart and unRegisterRestart, these calls take no id,
     * since the plugin already carries its situation id through getSituationId.
     */
    public void registerRestart();
    public void unregisterRestart();
    /**
     * restartSelf is the plugin-side counterpart of IConditionHandler.restartSituation, but it
     * returns a boolean rather than void.
     */
    public boolean restartSelf();

    // proximity status
    public static final String MIME_TYPE_PROXIMITY_STATUS = "aware/proximity-status";
    /**
     * Proximity has three values, NONE included; constants declared after the methods are still
     * implicitly public static final.
     */
    public static final String VALUE_PROXIMITY_STATUS_NONE = "proximity_status_none";
    public static final String VALUE_PROXIMITY_STATUS_NEAR = "proximity_status_near";
    public static final String VALUE_PROXIMITY_STATUS_FAR = "proximity_status_far";

    // activity status
    public static final String MIME_TYPE_ACTIVITY_STATUS = "aware/activity-status";
    /**
     * Six activity kinds, plus NONE.
     */
    public static final String VALUE_ACTIVITY_STATUS_NONE = "activity_none";
    public static final String VALUE_ACTIVITY_STATUS_SEDENTARY = "activity_sedentary";
    public static final String VALUE_ACTIVITY_STATUS_INTRAIN = "activity_intrain";
    public static final String VALUE_ACTIVITY_STATUS_WALKING = "activity_walking";
    public static final String VALUE_ACTIVITY_STATUS_RUNNING = "activity_running";
    public static final String VALUE_ACTIVITY_STATUS_BIKING = "activity_biking";
    public static final String VALUE_ACTIVITY_STATUS_INCAR = "activity_incar";

    // aware app statistic changed
    public static final String MIME_TYPE_AWARE_APP_STATISTIC = "aware/aware-app-statistic";
    /**
     * This group has only two values, changed and not changed, and no NONE value.
     */
    public static final String VALUE_AWARE_APP_STATISTIC_CHANGED = "aware_app_statistic_changed";
    public static final String VALUE_AWARE_APP_STATISTIC_NOT_CHANGED = "aware_app_statistic_not_changed";

    // aware phone state
    public static final String MIME_TYPE_AWARE_PHONE_STATE = "aware/aware-phone-state";
    /**
     * Phone state has no NONE value; IDLE is the value used when no call is in progress.
     */
    public static final String VALUE_AWARE_PHONE_STATE_IDLE = "aware_phone_state_idle";
    public static final String VALUE_AWARE_PHONE_STATE_INCALL = "aware_phone_state_in_call";
    public static final String VALUE_AWARE_PHONE_STATE_RINGING = "aware_phone_state_ringing";

    // aware place
    public static final String MIME_TYPE_AWARE_PLACE = "aware/aware-place";
    /**
     * Place has three values and no NONE value.
     */
    public static final String VALUE_AWARE_PLACE_HOME = "aware_place_home";
    public static final String VALUE_AWARE_PLACE_OFFICE = "aware_place_office";
    public static final String VALUE_AWARE_PLACE_OUTSIDE = "aware_place_outside";

}
