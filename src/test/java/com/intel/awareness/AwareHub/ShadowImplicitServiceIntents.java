/*
 * Lets implicit service intents through in tests, replacing Robolectric's check, which refuses
 * them for every target, with a refusal only when the app targets LOLLIPOP or later.
 */
package com.intel.awareness.AwareHub;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's rule for implicit service intents: refused only for apps that target API 21 or later.
 * Robolectric refuses them always; the app targets API 17 and binds its hub and plug-ins by action.
 * Registered for every test in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowImplicitServiceIntents extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent intent) {
        // targetSdkVersion is read on every call, so a test that raises it gets the refusal again.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(intent);
        }
    }
}
