/*
 * Obtains, stores, refreshes and clears OAuth tokens for the app through one shared static
 * Storage. init fetches a two-legged token and stores it together with the client id, secret and
 * scope. The short login reads those stored credentials and hands off to the full login, which
 * checks the manifest for LoginActivity and starts it. getAccessToken rebuilds an AccessToken from
 * the stored keys, and isAppAuthorized, isLoggedIn and refreshToken build on it. Network and
 * storage work runs in AsyncTask background threads, so callbacks fire off the UI thread. storage
 * stays null until an init or login task has opened it.
 */
package com.intel.identity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.intel.common.Error;
import com.intel.common.Logger;
import com.intel.common.Storage;

/** Class used to get application authentication token.
 */
public final class Auth {

    /*
     * Providers allowed.
     */
    public static enum Provider implements Parcelable {
        /**
         * Parcels carry only the ordinal, so reordering or inserting constants changes which
         * provider an already written parcel decodes to; for example, the second constant is
         * written as 1 and read back as values()[1].
         */
        INTEL, GOOGLE, FACEBOOK, YAHOO;

        public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
            public Provider createFromParcel(Parcel in) {
                // values() is indexed directly, so an int outside 0 to 3 throws
                // ArrayIndexOutOfBoundsException instead of returning null.
                return Provider.values()[in.readInt()];
            }

            public Provider[] newArray(int size) {
                return new Provider[size];
            }
        };

        @Override
        public int describeContents() {
            // Nothing special such as a file descriptor is written, so the content flags are zero.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
        
        
    }

    /**
     * Shared by every method here and null until an init or login background task assigns it from
     * Storage.getInstance; storeTokenData, logout and getAccessToken fail while it is still null.
     */
    static Storage storage = null;
    /**
     * Written by the full login on the calling thread before its task starts, and read by that
     * task from this field rather than from a captured copy, so a second login call redirects the
     * failures of an earlier running task to the newer callback.
     */
    protected static LoginCallback loginCallback = null;
    /**
     * Set in each task's constructor on the calling thread, and reused by refreshToken when it
     * re-runs init for a two-legged token.
     */
    static android.content.Context applicationContext = null;

    /*
     * Gets the application (two legged) authentication token and stores it.
     */
    public synchronized static void init(final android.content.Context appContext,
            final String client_id, final String client_secret, final String scope,
            final InitCallback callback) {

        // The synchronized lock is held only while this task is created and started;
        // doInBackground runs later on a worker thread outside the lock, so every callback from it
        // runs on that worker thread.
        class InitTask extends AsyncTask<Void, Void, Void> {

            private android.content.Context appContext;
            private String client_id;
            private String client_secret;
            private String scope;
            private InitCallback callback;

            public InitTask(android.content.Context appContext, String client_id, String client_secret,
                    String scope, InitCallback callback) {
                this.appContext = appContext;
                this.client_id = client_id;
                this.client_secret = client_secret;
                this.scope = scope;
                this.callback = callback;
                Auth.applicationContext = appContext;
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Opening storage here assigns the shared static field, which is what later
                // enables storeTokenData, logout and getAccessToken.
                storage = Storage.getInstance(this.appContext);

                if (storage == null) {
                    callback.onFail(new Error("Error trying to open application storage."));
                } else {
                    storage.getItemString("client_id");
                    storage.getItemString("client_secret");
                    storage.getItemString("scope");

                    // The credentials are stored before the token request, so refreshToken and the
                    // short login can reuse them even when the request fails.
                    storage.setItem("client_id", this.client_id);
                    storage.setItem("client_secret", this.client_secret);
                    storage.setItem("scope", this.scope);

                    try {
                        OAuth20 response = AuthorizationService.getOauth(this.client_id, this.client_secret,
                                this.scope);

                        // An empty token string is treated as a rejected request; an exception
                        // from getOauth, or from a null token, falls into the catch below and is
                        // also reported as failure.
                        if (!response.getToken().equals("")) {
                            AccessToken aToken = new AccessToken();

                            aToken.setAccessToken(response.getToken());
                            aToken.setExpiresIn(response.getExpiresIn());
                            aToken.setRefreshToken(response.getRefreshToken());
                            aToken.setTokenType(response.getTokenType());
                            // Marking the token TWO_LEGGED keeps isLoggedIn false for it and makes
                            // refreshToken renew it by running init again instead of posting a
                            // refresh token.
                            aToken.setAuthenticationType(AuthenticationType.TWO_LEGGED.toString());

                            // The token is stored before onSuccess, so getAccessToken already
                            // returns it inside the callback; if storing throws, the catch reports
                            // failure and onSuccess is not called.
                            storeTokenData(aToken);

                            this.callback.onSuccess(aToken);
                                
                        } else {
                            callback.onFail(new Error("Error trying to obtain two legged token"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFail(new Error("Error trying to obtain or save two legged token"));
                    }
                }

                return null;
            }

        }

        new InitTask(appContext, client_id, client_secret, scope, callback).execute();

        return;
    }

    /**
     * Writes the five keys that getAccessToken requires; expires_in is unboxed and stored as an
     * int while the rest are strings.
     */
    protected synchronized static void storeTokenData(AccessToken accessToken) throws Exception {
        if (storage == null)
            throw new Exception("Error trying to store TokenData");

        storage.setItem("token", accessToken.getAccessToken());
        storage.setItem("refresh_token", accessToken.getRefreshToken());
        storage.setItem("expires_in", accessToken.getExpiresIn().intValue());
        storage.setItem("type", accessToken.getTokenType());
        storage.setItem("authentication_type", accessToken.getAuthenticationType().toString());
    }

    /**
     * Uses Auth service to get an access token for the app user, with the
     * client id, secret and scope stored by a previous init. It opens a
     * login popup to access the implementation of the three legged auth process.
     * 
     * @param appContext
     * @param provider
     * @param redirect_uri
     * @param callback
     */
    public synchronized static void login(final android.content.Context appContext,
            final Provider provider, final String redirect_uri,
            final LoginCallback callback) {
        
        // Reads the credentials saved by an earlier init or login, then delegates to the full
        // login.
        class LoginTask extends AsyncTask<Void, Void, Void> {
            private android.content.Context appContext;
            private Provider provider;
            private String redirect_uri;
            private LoginCallback callback;

            public LoginTask(android.content.Context appContext, Provider provider, String redirect_uri,
                    LoginCallback callback) {
                this.appContext = appContext;
                this.provider = provider;
                this.redirect_uri = redirect_uri;
                this.callback = callback;
                Auth.applicationContext = appContext;
            }

            @Override
            protected Void doInBackground(Void... params) {
                storage = Storage.getInstance(this.appContext);
                if (storage != null) {
                    String current_client_id = storage.getItemString("client_id");
                    String current_client_secret = storage.getItemString("client_secret");
                    String current_scope = storage.getItemString("scope");

                    // A null for any of the three credentials is taken to mean they were never
                    // stored, so the caller is told to run init first.
                    if (current_client_id == null || current_client_secret == null || current_scope == null) {
                        this.callback.onFail(new Error(
                                "Unable to get client_id, secret and scope. Did you execute init first?"));
                    } else {
                        // The full login starts its own task and takes over the callback, so this
                        // task ends right after the call.
                        login(this.appContext, current_client_id, current_client_secret, current_scope,
                                this.provider, this.redirect_uri, this.callback);
                    }
                } else {
                    this.callback.onFail(new Error("Error trying to open application storage."));
                }

                return null;
            }
        }
        
        new LoginTask(appContext, provider, redirect_uri, callback).execute();
    }

    /**
     * Overloaded login method so client applications may pass client id, secret and scope.
     * @param appContext
     * @param client_id
     * @param client_secret
     * @param scope
     * @param provider
     * @param redirect_uri
     * @param callback
     */
    public synchronized static void login(final android.content.Context appContext,
            final String client_id, final String client_secret, final String scope,
            final Provider provider, final String redirect_uri,
            final LoginCallback callback) {
        loginCallback = callback;
        class LoginTask extends AsyncTask<Void, Void, Void> {

            private android.content.Context appContext;
            private String client_id;
            private String client_secret;
            private String scope;
            private Provider provider;
            private String redirect_uri;

            public LoginTask(android.content.Context appContext, String client_id, String client_secret,
                    String scope, Provider provider, String redirect_uri) {
                this.appContext = appContext;
                this.client_id = client_id;
                this.client_secret = client_secret;
                this.scope = scope;
                this.provider = provider;
                this.redirect_uri = redirect_uri;
                Auth.applicationContext = appContext;
            }

            @Override
            protected Void doInBackground(Void... params) {
                /*
                 * First check if we have all required information, then make
                 * sure the application declares the login activity.
                 */
                if (this.client_id.length() < 1 || this.client_secret.length() < 1 || this.scope.length() < 1) {
                    Logger.debug("Empty parameters in login method");

                    loginCallback.onFail(new Error("Parameters should not be empty"));
                } else {
                    storage = Storage.getInstance(this.appContext);
                    
                    if (storage != null) {
                        storage.setItem("client_id", this.client_id);
                        storage.setItem("client_secret", this.client_secret);
                        storage.setItem("scope", this.scope);

                        // Becomes true only when an activity declared in this package has exactly
                        // the LoginActivity class name.
                        Boolean manifest = false;
                        final String appPackage = this.appContext.getPackageName();
                        final String activity = "com.intel.identity.LoginActivity";

                        try {
                            // GET_ACTIVITIES is needed for packageInfo.activities to be filled in. The loop
                            // then looks for LoginActivity declared in this app's own package.
                            PackageInfo packageInfo = this.appContext.getPackageManager().getPackageInfo(appPackage,
                                    PackageManager.GET_ACTIVITIES);

                            for (int i = 0; i < packageInfo.activities.length; i++) {
                                try {
                                    packageInfo.activities[i].getClass().getField("name");
                                    String activityName = "(none)";
                                    activityName = packageInfo.activities[i].name;
                                    if (activityName.equals(activity)) {
                                        Logger.debug("LoginActivity found on AndroidManifest.xml");
                                        manifest = true;
                                        break;
                                    }
                                } catch (NoSuchFieldException e) {
                                    // Without a name field the activity cannot be the login activity.
                                }
                            }
                        } catch (Exception e) {
                            loginCallback.onFail(new Error(
                                    "Error trying to read application package. Check context parameter passed on login method."));
                            // Returning here skips the manifest branch below, so the caller gets
                            // this single failure and not a second "not found" one.
                            return null;

                        }

                        if (manifest) {

                            try {
                                Intent intent = new Intent();

                                intent.setClassName(appPackage, activity);
                                // The context passed in need not be an Activity, and Android
                                // requires FLAG_ACTIVITY_NEW_TASK to start an activity from a
                                // non-Activity context.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("client_id", this.client_id);
                                intent.putExtra("client_secret", this.client_secret);
                                intent.putExtra("scope", this.scope);
                                // The provider travels as its enum constant name.
                                intent.putExtra("provider", this.provider.toString());
                                intent.putExtra("redirect_uri", this.redirect_uri);

                                // Only the launch happens here; this method never calls onSuccess,
                                // and an exception while starting the activity is reported through
                                // the catch below.
                                this.appContext.startActivity(intent);
                            } catch (Exception e) {
                                loginCallback.onFail(new Error("Error trying to open login popup"));
                            }
                        } else {
                            loginCallback
                                    .onFail(new Error("LoginActivity not found, did you declared it on AndroidManifest.xml?"));
                            Logger.debug("No LoginActivity declared on AndroidManifest.xml!");
                        }
                    } else {
                        loginCallback.onFail(new Error("Error trying to open application storage."));
                    }

                }

                return null;
            }

        }

        new LoginTask(appContext, client_id, client_secret, scope, provider, redirect_uri).execute();
    }

    /*
     * Method that triggers logout operation. Throws exception in case
     * something goes wrong.
     */
    public synchronized static void logout() throws Exception {
        // Throws instead of silently doing nothing when no init or login task has opened storage
        // in this process.
        if (storage == null)
            throw new Exception("Error trying to logout, unable to acess app storage.");
        
        // Removes the five keys storeTokenData writes and the three credential keys that init and
        // login write.
        storage.unset("token");
        storage.unset("refresh_token");
        storage.unset("expires_in");
        storage.unset("type");
        storage.unset("authentication_type");
        storage.unset("client_id");
        storage.unset("client_secret");
        storage.unset("scope");
    }

    /*
     * Returns AccessToken data to work with Auth service.
     */
    public synchronized static AccessToken getAccessToken() throws NotAuthenticatedException {
        // A null storage means no task has opened it yet, which is treated the same as having no
        // token.
        if (storage == null) {
            throw new NotAuthenticatedException();
        }

        String token = storage.getItemString("token");
        String refresh_token = storage.getItemString("refresh_token");
        String expires_in = storage.getItemString("expires_in");
        String type = storage.getItemString("type");
        String authentication_type = storage.getItemString("authentication_type");

        // Any missing key means no usable token and is reported the same way as a null storage, so
        // callers need only one exception check.
        if (token == null || refresh_token == null || expires_in == null || type == null || authentication_type == null) {
            throw new NotAuthenticatedException();
        }

        AccessToken accessToken = new AccessToken();
        accessToken.setAccessToken(token);
        accessToken.setRefreshToken(refresh_token);
        // expires_in is stored as an int but comes back through getItemString as text, for example
        // "3600" parsed to 3600; non-numeric text would throw NumberFormatException, which is not
        // caught here.
        accessToken.setExpiresIn(Integer.valueOf(expires_in));
        accessToken.setTokenType(type);
        accessToken.setAuthenticationType(authentication_type);
        
        return accessToken;
    }

    /**
     * True for a complete stored token of either type; only a missing storage or a missing key
     * makes it false.
     */
    public synchronized static Boolean isAppAuthorized() {
        try {
            Auth.getAccessToken();
        } catch (NotAuthenticatedException e) {
            return false;
        }

        return true;
    }

    /**
     * True only for a stored THREE_LEGGED token; a TWO_LEGGED token or no token at all gives
     * false.
     */
    public synchronized static Boolean isLoggedIn() {
        Boolean result = false;
        try {
            AccessToken accessToken = Auth.getAccessToken();
            if (accessToken.getAuthenticationType().equals(AuthenticationType.THREE_LEGGED.toString()))
                result = true;
            else
                result = false;
        } catch (NotAuthenticatedException e) {
            result = false;
        }

        return result;
    }

    public synchronized static void refreshToken(final RefreshTokenCallback callback) {
        // Anonymous task; as with init and login, its callbacks run on a worker thread, never on
        // the UI thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                AccessToken accessToken = null;

                Logger.debug("STARTING EXECUTION OF REFRESH TOKEN METHOD");
                if (storage != null) {

                    // The three-legged check comes first because isAppAuthorized is also true for
                    // three-legged tokens; in the other order a logged-in user would get a fresh
                    // two-legged token instead of a refreshed one.
                    if (isLoggedIn()) {
                        String refresh_token = storage.getItemString("refresh_token");
                        String client_id = storage.getItemString("client_id");
                        String client_secret = storage.getItemString("client_secret");

                        if (refresh_token != null && client_id != null && client_secret != null) {
                            try {
                                accessToken = AuthorizationService.postRefreshToken(refresh_token, client_id,
                                        client_secret);
                                // A response with an empty access token is reported as failure
                                // without overwriting the stored token.
                                if (!accessToken.getAccessToken().equals("")) {
                                    // Store new access token information.
                                    storeTokenData(accessToken);
                                    callback.onSuccess(accessToken);
                                } else {
                                    callback.onFail(new Error("Error trying to refresh token. RefreshToken is empty."));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onFail(new Error("Error trying to refresh token"));
                            }
                        } else {
                            callback.onFail(new Error("There was an error reading from app storage."));
                        }
                    } else if (isAppAuthorized()) {
                        String client_id = storage.getItemString("client_id");
                        String client_secret = storage.getItemString("client_secret");
                        String scope = storage.getItemString("scope");

                        // A two-legged token is renewed by re-running init with the stored
                        // credentials; init starts its own task, so this task returns at once and
                        // the outcome arrives later through the forwarding callback.
                        init(applicationContext, client_id, client_secret, scope, new InitCallback() {
                            @Override
                            public void onSuccess(AccessToken response) {
                                callback.onSuccess(response);
                            }

                            @Override
                            public void onFail(Error error) {
                                callback.onFail(error);
                            }

                        });

                    } else {
                        // Reached when storage is open but no complete token of either type is
                        // stored.
                        callback.onFail(new Error("Unable to refresh token. Not authenticated."));
                    }
                } else {
                    callback.onFail(new Error("Unable to access app storage. Not authenticated."));
                }

                return null;
            }

        }.execute();
    }

}
