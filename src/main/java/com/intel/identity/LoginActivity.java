/*
 * Runs the interactive login: a full-screen WebView loads the authorization page, and a background
 * task turns the session into tokens. onCreate reads client_id, client_secret, redirect_uri and
 * scope from the launching Intent and generates a random state. goForLogin then clears cookies and
 * loads the authorization URL. Once the page navigates to the login success endpoint,
 * BackgroundLogin uses the same fields to request an authorization code and exchange it for an
 * AccessToken. It then stores the token through Auth, sets RESULT_OK, finishes the activity and
 * reports to Auth.loginCallback.
 */
package com.intel.identity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.intel.common.Logger;
import com.intel.communication.rest.Settings;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {
    private Intent dataPack;
    private String _client_id;
    private String _client_secret;
    private String _redirect_uri;
    private String _scope;
    /**
     * Generated once per activity instance; the same value goes into the authorization URL and
     * into the later auth-code request, so both refer to one login.
     */
    private String _state;

    private WebView wvLogin;
    /**
     * Created lazily on the first page start and dismissed on each page finish.
     */
    private ProgressDialog pdLogin;	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get initial config params
        dataPack = getIntent();

        // Create the layout programatically
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        wvLogin = new WebView(this);
        wvLogin.setLayoutParams(llp);
        layout.addView(wvLogin);

        setContentView(layout);

        _client_id = dataPack.getStringExtra("client_id");
        _client_secret = dataPack.getStringExtra("client_secret");
        _redirect_uri = dataPack.getStringExtra("redirect_uri");
        _scope = dataPack.getStringExtra("scope");
        _state = Utils.getRandomState();

        // The view and all fields must be set before this call, because goForLogin reads wvLogin
        // and the Intent values.
        this.goForLogin();
    }

    /**
     * Web Login
     */
    public void goForLogin() {

        Logger.debug("State Generated: " + _state);

        String authorizationRequestURL = Utils.getAuthorizationRequestUrl(
                _client_id, _client_secret, _redirect_uri, _state, _scope);

        // Enable JavaScript in the web view
        wvLogin.getSettings().setJavaScriptEnabled(true);
        wvLogin.setVisibility(View.VISIBLE);
        // clean cookies for a fresh initialization in web view
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        // Request headers
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        // Set the webViewClient to check on which URLs are loading
        wvLogin.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("Loading URL --> " + url);
                // Only a URL starting with the success endpoint triggers the token exchange.
                // Returning super's result lets the WebView handle every URL itself, this one
                // included.
                if (url.startsWith(Settings.LOGIN_SUCCESS_ENDPOINT)) {
                    new BackgroundLogin().execute();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                Logger.debug("WV Loading URL: " + url);

                // The null check keeps a single dialog; the reference is kept after dismiss, so a
                // later page start does not show it again.
                if (pdLogin == null) {
                    pdLogin = ProgressDialog.show(LoginActivity.this, "", "Loading...", true);
                }	
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pdLogin != null) {
                    pdLogin.dismiss();
                }
            }

        });

        // Load the authorization url in the webview
        wvLogin.loadUrl(authorizationRequestURL, headers);

    }

    /**
     * Runs the two blocking HTTP calls off the UI thread. All work, including the callbacks,
     * happens in doInBackground, so the callbacks run on the background thread.
     */
    private class BackgroundLogin extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            Logger.debug("Human Login Finished");
            try {
                AuthCode authCode = AuthorizationService.postAuthorizationCode(_client_id, _state);
                Logger.debug("AUTH CODE obtained");

                // A null _redirect_uri from the Intent is sent as the fixed fallback chosen in
                // postAccessToken.
                AccessToken aToken = AuthorizationService.postAccessToken(authCode.getCode(), _redirect_uri, _client_id, _client_secret);
                Logger.debug("ACCESS TOKEN obtained");

                // Saving tokens
                Auth.storeTokenData(aToken);

                // When hosted inside a parent activity, the result is set on the parent; otherwise
                // it is set on this activity.
                if(LoginActivity.this.getParent() == null) {
                    setResult(RESULT_OK, null);
                } else {
                    LoginActivity.this.getParent().setResult(RESULT_OK, null);
                }

                // finish is requested before the callback is invoked, on both the success and the
                // failure path.
                LoginActivity.this.finish();
                // Invoke the callback functions
                Auth.loginCallback.onSuccess(aToken);
            } catch (Exception e) {
                // Any exception from either request or from storing the token ends here. The
                // caller gets a generic Error, and no setResult call is made on this path.
                e.printStackTrace();

                // In case of error --> exit the activity
                LoginActivity.this.finish();
                // Invoke the callback function
                Auth.loginCallback.onFail(new com.intel.common.Error("Error trying to obtain Access Token after login"));
            }
            return null;
        }
    }
}
