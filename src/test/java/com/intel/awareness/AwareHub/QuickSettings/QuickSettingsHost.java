/*
 * Installs a ContactsProvider2 through Robolectric under the platform contacts authority and
 * returns it, so contact inserts and queries made through the application's ContentResolver during
 * a test reach that provider.
 */
package com.intel.awareness.AwareHub.QuickSettings;

import android.app.Application;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider2;

import org.robolectric.Robolectric;

/**
 * The host's part for the quick settings: the stand-in contacts provider, registered under the
 * system authority so that the VIP screens' queries reach it.
 */
public final class QuickSettingsHost {
    private QuickSettingsHost() {
    }

    public static ContactsProvider2 install(Application app) {
        return Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
    }
}
