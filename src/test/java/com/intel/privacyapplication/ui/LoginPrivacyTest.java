/*
 * Tests the LoginPrivacy screen under Robolectric against the SigninHost sign-in setup. Login
 * opens the SDK's LoginActivity. A sign-in there leads to PrivacyActivity for the device account
 * or to a refusal toast for anyone else, and a failed token exchange ends in an error dialog.
 * Background results are polled with SigninHost.waitFor. The logged-in flag in the
 * Utils.PREFS_NAME preferences is checked alongside the SDK's own Auth state.
 */
package com.intel.privacyapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.intel.awareness.AwareHub.R;
import com.intel.identity.Auth;
import com.intel.identity.AuthorizationService;
import com.intel.identity.LoginActivity;
import com.intel.identity.SigninHost;
import com.intel.privacyapplication.utils.Utils;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The LoginPrivacy start: sign-in through the SDK's web login, the owner check, logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginPrivacyTest {

    private Application app;

    /**
     * SigninHost.newProcess() and then install(app) run before each test builds a screen; the last
     * test relies on the SDK not having been used since newProcess().
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SigninHost.newProcess();
        SigninHost.install(app);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are laid
     * out when this returns.
     */
    private LoginPrivacy start() {
        return Robolectric.buildActivity(LoginPrivacy.class).setup().get();
    }

    /**
     * The cast to TextView also covers Buttons; any other kind of view throws ClassCastException.
     */
    private static String text(LoginPrivacy screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks Login and brings up the login page that Auth.login starts. */
    private LoginActivity clickLogin(LoginPrivacy screen) throws Exception {
        // The button must read Login, so the screen has to be logged out; when logged in, the same
        // button logs out, as the last test shows.
        assertEquals("Login", text(screen, R.id.ps_buttonLogin));
        ((Button) screen.findViewById(R.id.ps_buttonLogin)).performClick();
        return SigninHost.openLoginActivity(app);
    }

    @Test
    public void ownerSignsInAndReachesPrivacy() throws Exception {
        final LoginPrivacy screen = start();
        LoginActivity page = clickLogin(screen);
        SigninHost.signIn(page, SigninHost.DEVICE_ACCOUNT, "secret");

        // GetUserDetailsTask starts PrivacyActivity, then finishes LoginPrivacy.
        SigninHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Returns null, not false, while LoginPrivacy is still running, so waitFor keeps
                // polling until the screen finishes.
                return screen.isFinishing() ? true : null;
            }
        });
        // The started activity is PrivacyActivity, and the SDK's login page has finished too.
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        assertTrue(page.isFinishing());
        assertTrue(Utils.isLoggedIn(app));
        // The stored token is the one the server issued for this client.
        assertTrue(Auth.isLoggedIn());
        assertEquals("YOUR_CLIENT_ID",
                AuthorizationService.getTokenInfo(Auth.getAccessToken().getAccessToken()).getClientId());
    }

    @Test
    public void anotherUserIsRefused() throws Exception {
        final LoginPrivacy screen = start();
        SigninHost.signIn(clickLogin(screen), "someone@else.example", "secret");

        // Polling stops at the first toast, whose text is then checked.
        SigninHost.waitFor(new Callable<String>() {
            public String call() {
                return ShadowToast.getTextOfLatestToast();
            }
        });
        assertEquals("You are not allowed to access to this application.", ShadowToast.getTextOfLatestToast());
        // The welcome text stays at the owner-check step and the flag stays unset; the screen
        // neither finishes nor starts anything.
        assertEquals("Checking owner user...", text(screen, R.id.ps_welcomeMsg));
        assertFalse(Utils.isLoggedIn(app));
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedLoginShowsTheErrorDialog() throws Exception {
        LoginPrivacy screen = start();
        LoginActivity page = clickLogin(screen);
        // The page navigates to the success URL with no sign-in: the server has no code for the state.
        SigninHost.navigate(page, SigninHost.server.getUrl() + "/identityui/LogOn/LogOnCompleted");

        // waitFor hands back the callable's first non-null value, here the error dialog once it is
        // shown.
        AlertDialog dialog = SigninHost.waitFor(new Callable<AlertDialog>() {
            public AlertDialog call() {
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        });
        assertEquals("Auth Login Failed: Error trying to obtain Access Token after login",
                shadowOf(dialog).getMessage().toString());
        // The login page finishes even though no token was obtained.
        assertTrue(page.isFinishing());
        assertFalse(Auth.isLoggedIn());
    }

    /** Logged in by an earlier run of the app; this process has not used the SDK yet. */
    @Test
    public void logoutHoldsForTheNextStart() throws Exception {
        // commit() writes synchronously, so the flag is stored before start() builds the screen
        // that reads it.
        app.getSharedPreferences(Utils.PREFS_NAME, 0).edit().putBoolean("loggedIn", true).commit();
        LoginPrivacy screen = start();
        assertEquals("Welcome User!", text(screen, R.id.ps_welcomeMsg));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ps_buttonPrivacy).getVisibility());

        ((Button) screen.findViewById(R.id.ps_buttonLogin)).performClick();
        assertEquals("Login", text(screen, R.id.ps_buttonLogin));
        assertEquals("Hi Anonymous!", text(screen, R.id.ps_welcomeMsg));

        // A new screen reads the stored flag again, so the logout holds and the Privacy button
        // stays hidden.
        LoginPrivacy next = start();
        assertEquals("Login", text(next, R.id.ps_buttonLogin));
        assertEquals("Hi Anonymous!", text(next, R.id.ps_welcomeMsg));
        assertEquals(View.GONE, next.findViewById(R.id.ps_buttonPrivacy).getVisibility());
    }
}
