/*
 * Starts a local identity and cloud server for sign-in tests, points the SDK's endpoint settings
 * at it and adds the device account, then drives the login page as a user would. install must run
 * before signIn, which posts to server's URL. newProcess clears the SDK's static state between
 * tests, and waitFor is the polling loop that lets background work finish on the main looper.
 * signIn reads the page, posts its form and passes any redirect to navigate, which hands it to the
 * activity's WebViewClient.
 */
package com.intel.identity;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.intel.cloud.IdentityCloudServer;
import com.intel.common.Storage;
import com.intel.communication.rest.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * The host's part for sign-in: the stand-in identity and cloud server, the SDK's endpoints pointed
 * at it, and the device's e-mail account that the ownership check compares with. It also plays the
 * user on the web login page.
 */
public class SigninHost {

    /**
     * The account name the ownership check compares the signed-in e-mail with; install adds it to
     * the shadow AccountManager.
     */
    public static final String DEVICE_ACCOUNT = "owner@aware.example";

    public static IdentityCloudServer server;

    public static void install(Application app) throws IOException {
        // A server left by an earlier install is stopped first, so only one runs and the endpoint
        // settings never point at a stopped one.
        if (server != null) {
            server.stop();
        }
        server = IdentityCloudServer.start();
        Settings.CLOUD_SERVICES_ENDPOINT = server.getUrl();
        // The success endpoint is the same server's URL plus the LOGON_COMPLETED path, so a
        // redirect the server answers with can match it.
        Settings.LOGIN_SUCCESS_ENDPOINT = server.getUrl() + IdentityCloudServer.LOGON_COMPLETED;
        shadowOf(AccountManager.get(app)).addAccount(new Account(DEVICE_ACCOUNT, "com.google"));
    }

    /** Waits for Auth.login to start LoginActivity and brings it up. */
    public static LoginActivity openLoginActivity(final Application app) throws Exception {
        Intent intent = waitFor(new Callable<Intent>() {
            public Intent call() {
                Intent next;
                // Started activities are consumed in order, and any that is not LoginActivity is
                // skipped and lost; null when none is queued yet makes waitFor idle the looper and
                // ask again.
                do {
                    next = shadowOf(app).getNextStartedActivity();
                } while (next != null && !next.getComponent().getClassName().equals(LoginActivity.class.getName()));
                return next;
            }
        });
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * A process start for the SDK: no storage opened and no callback kept yet (Auth's and Storage's
     * static state, which Robolectric keeps from one test to the next).
     */
    public static void newProcess() throws Exception {
        Auth.storage = null;
        Auth.loginCallback = null;
        Auth.applicationContext = null;
        Field instance = Storage.class.getDeclaredField("storageInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Plays the user and the browser: reads the page LoginActivity loaded, submits its form with the
     * e-mail and password, and hands the navigation the server answers with to the WebViewClient,
     * as the WebView does. Returns that URL, or null when the page answered with no navigation.
     */
    public static String signIn(LoginActivity activity, String email, String password) throws Exception {
        // Precondition: LoginActivity has already loaded a URL in its WebView; the page is then
        // fetched directly, not through the WebView.
        String page = read(new URL(shadowOf(webView(activity)).getLastLoadedUrl().replace(" ", "%20")).openStream()); // as a WebView sends it
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(page);
        // The find result is not checked, so a page without such a form makes action.group(1)
        // below throw IllegalStateException.
        action.find();
        StringBuilder form = new StringBuilder("email=" + URLEncoder.encode(email, "UTF-8") + "&password="
                + URLEncoder.encode(password, "UTF-8"));
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"/>").matcher(page);
        while (hidden.find()) {
            // Only the values are URL-encoded; hidden field names go in as they appear on the
            // page.
            form.append("&" + hidden.group(1) + "=" + URLEncoder.encode(hidden.group(2), "UTF-8"));
        }
        HttpURLConnection post = (HttpURLConnection) new URL(server.getUrl() + action.group(1)).openConnection();
        // Redirects are not followed so the Location header can be read and handed to the
        // WebViewClient; getHeaderField is what sends the request and waits for the answer.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = post.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        String location = post.getHeaderField("Location");
        post.disconnect();
        if (location != null) {
            navigate(activity, location);
        }
        return location;
    }

    /** A navigation the page makes, as the WebView reports it to its client. */
    public static void navigate(LoginActivity activity, String url) {
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static WebView webView(LoginActivity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Relies on the layout: the content view's first child is a ViewGroup whose first child is
        // the WebView; any other layout throws ClassCastException.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Runs the main looper until the background work gives a non-null answer (30 s at most). */
    public static <T> T waitFor(Callable<T> answer) throws Exception {
        // 1500 rounds with a 20 ms sleep give the 30 s, plus idle time; the looper is idled before
        // each check so results posted to it arrive first.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = answer.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, ending the loop; decoding once at the end keeps
        // multibyte characters split across buffers intact.
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
