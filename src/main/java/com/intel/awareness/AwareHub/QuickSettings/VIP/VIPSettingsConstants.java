/*
 * Collects the string constants for VIP settings in one place: a preferences file name, the keys
 * of the stored VIP list, preference keys for VIP options, situation and shared plugin labels, and
 * the keys for each plugin's data package. The list keys match how VIPListAdapterHelper writes a
 * count followed by indexed name and number entries. Several constants share a value, such as
 * "key-version" and "key-is-from-vip", so a key is only distinct within its own plugin's package.
 */
package com.intel.awareness.AwareHub.QuickSettings.VIP;

/** Define the constants used in VIP setting */
public final class VIPSettingsConstants {
    private VIPSettingsConstants() {
        // Disable instantiation.
    }

    /**
     * Identifier strings for situations 1a, 1b, 2, 3, 4 and 5, matching the numbering of the
     * labels below.
     */
    public static final String UNIQUE_NUMBER_AWARE_ASSISTANT_VIP_SETTINGS1A =
            "unique_number_aware_assistant_vip_settings1a";
    public static final String UNIQUE_NUMBER_AWARE_ASSISTANT_VIP_SETTINGS1B =
            "unique_number_aware_assistant_vip_settings1b";
    public static final String UNIQUE_NUMBER_AWARE_ASSISTANT_VIP_SETTINGS2 =
            "unique_number_aware_assistant_vip_settings2";
    public static final String UNIQUE_NUMBER_AWARE_ASSISTANT_VIP_SETTINGS3 =
            "unique_number_aware_assistant_vip_settings3";
    public static final String UNIQUE_NUMBER_AWARE_ASSISTANT_VIP_SETTINGS4 =
            "unique_number_aware_assistant_vip_settings4";
    public static final String UNIQUE_NUMBER_AWARE_ASSISTANT_VIP_SETTINGS5 =
            "unique_number_aware_assistant_vip_settings5";

    /**
     * Name of a preferences file. Keep in mind that storeContactsInfo clears the whole preferences
     * object it is given before writing.
     */
    public static final String PREFERENCES_VIP_LIST_FILE_NAME = "preferences-vip-list-file-name";
    /**
     * Count of stored VIPs; entries use indexes 0 up to one less than this count.
     */
    public static final String PREFERENCES_VIP_LIST_NUMBER = "preferences-vip-list-number";
    /**
     * An index is appended to these prefixes, giving keys such as "name0" and "number0"; neither
     * collides with the count key above.
     */
    public static final String PREFERENCES_VIP_LIST_CONTACT_NAME_PREFIX = "name";
    public static final String PREFERENCES_VIP_LIST_CONTACT_NUMBER_PREFIX = "number";

    /**
     * Preference keys for VIP message and call options, kept apart from the list keys above.
     */
    public static final String PREFERENCE_VIP_MESSAGES_KEY = "vip_messages_key";
    public static final String PREFERENCE_VIP_CALLS_KEY = "vip_calls_key";
    public static final String PREFERENCE_ALLOW_VIP_CALLS_KEY = "allow_vip_calls_key";

    /** Plugin labels */
    public static final String LABEL_SITUATION1A_MEETING =
            "situation1a-meeting";
    public static final String LABEL_SITUATION1B_SLEEPING_CONTEXT =
            "situation1b-sleeping";
    public static final String LABEL_SITUATION2_ACTIVITY =
            "situation2-activity";
    public static final String LABEL_SITUATION2_TTS =
            "situation2-tts";
    public static final String LABEL_SITUATION2_PHONE_STATE =
            "situation2-phone-state";
    public static final String LABEL_SITUATION3_ACTIVITY =
            "situation3-activity";
    public static final String LABEL_SITUATION3_SMS =
            "situation3-sms";
    public static final String LABEL_SITUATION3_SMS_SENDER =
            "situation3-sms-sender";
    public static final String LABEL_SITUATION3_TTS =
            "situation3-tts";
    public static final String LABEL_SITUATION4_TIME_PERIOD =
            "situation4-time-period";
    public static final String LABEL_SITUATION4_SLEEPING_WRITER =
            "situation4-sleeping-writer";
    public static final String LABEL_SITUATION5_TIME_PERIOD =
            "situation5-time-period";
    public static final String LABEL_SITUATION5_CALENDAR_MEETING =
            "situation5-calendar-meeting";
    public static final String LABEL_SITUATION5_MEETING_WRITER =
            "situation5-meeting-writer";
    /**
     * The two shared labels have no situation number, unlike the labels above.
     */
    public static final String LABEL_SHARED_PHONE_CONTROLLER =
            "shared-phone-controller";
    public static final String LABEL_SHARED_PHONE_STATE =
            "shared-phone-state";

    /** Keys for the data packages for the different plugins */
    public static final String PLUGIN_PHONE_CONTROLLER_KEY_VERSION =
            "key-version";
    /**
     * The control key pairs with the phone controller's version key above.
     */
    public static final String PLUGIN_PHONE_CONTROLLER_KEY_CONTROL =
            "key-phone-control";

    /**
     * The value "key-version" is the version key for the phone controller, sleeping condition,
     * sleeping writer, time period, meeting context, meeting writer, SMS, SMS sender and phone
     * state plugins. Which one it means depends only on whose package it sits in.
     */
    public static final String PLUGIN_SLEEPING_CONDITION_KEY_VERSION =
            "key-version";
    public static final String PLUGIN_SLEEPING_CONDITION_KEY_WAKE =
            "wake";
    public static final String PLUGIN_SLEEPING_CONDITION_KEY_SLEEP =
            "sleep";

    public static final String PLUGIN_SLEEPING_WRITER_KEY_VERSION =
            "key-version";

    public static final String PLUGIN_TIME_PERIOD_KEY_VERSION =
            "key-version";
    /**
     * Time period packages also use top, bottom, repeat type, date and repeat days.
     */
    public static final String PLUGIN_TIME_PERIOD_KEY_TYPE =
            "type";
    public static final String PLUGIN_TIME_PERIOD_KEY_TOP =
            "top";
    public static final String PLUGIN_TIME_PERIOD_KEY_BOTTOM =
            "bottom";
    public static final String PLUGIN_TIME_PERIOD_KEY_REPEATTYPE =
            "key-repeattype";
    public static final String PLUGIN_TIME_PERIOD_KEY_DATE =
            "key-date";
    public static final String PLUGIN_TIME_PERIOD_KEY_REPEATDAYS =
            "key-repeatdays";

    /**
     * The activity and TTS plugins use "version" without the "key-" prefix that the other plugins
     * use.
     */
    public static final String PLUGIN_ACTIVITY_KEY_VERSION =
            "version";
    public static final String PLUGIN_ACTIVITY_KEY_VALUE =
            "value";
    public static final String PLUGIN_ACTIVITY_INNER_KEY_ACTIVITY =
            "activity";

    public static final String PLUGIN_TTS_KEY_VERSION =
            "version";
    public static final String PLUGIN_TTS_KEY_LANGUAGE =
            "language";
    public static final String PLUGIN_TTS_KEY_SPEECH =
            "speech";

    public static final String PLUGIN_MEETING_CONTEXT_KEY_VERSION =
            "key-version";
    public static final String PLUGIN_MEETING_CONTEXT_KEY_MEETING =
            "meeting";
    public static final String PLUGIN_MEETING_CONTEXT_KEY_FREE =
            "free";

    public static final String PLUGIN_MEETING_WRITER_KEY_VERSION =
            "key-version";

    public static final String PLUGIN_SMS_KEY_VERSION =
            "key-version";
    /**
     * These two values equal the phone state from-VIP keys below.
     */
    public static final String PLUGIN_SMS_KEY_IS_FROM_VIP =
            "key-is-from-vip";
    public static final String PLUGIN_SMS_KEY_IS_NOT_FROM_VIP =
            "key-is-not-from-vip";
    public static final String PLUGIN_SMS_KEY_SENDERS =
            "key-senders";
    public static final String PLUGIN_SMS_KEY_KEYWORDS =
            "key-keywords";
    /**
     * Spelled "key-isAll" here but "key-is-all" for phone state, so the two constants cannot be
     * swapped.
     */
    public static final String PLUGIN_SMS_KEY_ISALL =
            "key-isAll";

    public static final String PLUGIN_SMS_SENDER_KEY_VERSION =
           "key-version";
    public static final String PLUGIN_SMS_SENDER_KEY_CONTENT =
           "key-content";
    /**
     * SMS sender packages also carry content, contacts to show and a send-back flag.
     */
    public static final String PLUGIN_SMS_SENDER_KEY_CONTACTS_NUMBERS =
           "key-contacts-numbers";
    public static final String PLUGIN_SMS_SENDER_KEY_CONTACTS_TO_SHOW =
           "key-contacts-to-show";
    public static final String PLUGIN_SMS_SENDER_KEY_SHOULD_SEND_BACK =
           "key-should-send-back";

    public static final String PLUGIN_PHONE_STATE_KEY_VERSION =
            "key-version";
    /**
     * The value "key-given-phone-state" differs from the constant's name.
     */
    public static final String PLUGIN_PHONE_STATE_KEY_STATE =
            "key-given-phone-state";
    public static final String PLUGIN_PHONE_STATE_KEY_IS_FROM_VIP =
            "key-is-from-vip";
    public static final String PLUGIN_PHONE_STATE_KEY_IS_NOT_FROM_VIP =
            "key-is-not-from-vip";
    public static final String PLUGIN_PHONE_STATE_KEY_IS_ALL =
            "key-is-all";
    /**
     * Key for the selected numbers in a phone state package.
     */
    public static final String PLUGIN_PHONE_STATE_KEY_SELECTED_NUMBERS =
            "key-selected-numbers";
}
