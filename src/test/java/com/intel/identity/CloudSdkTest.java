/*
 * Runs the SDK's Auth, AuthorizationService, UserService and ProfileService calls against a local
 * identity and cloud server that SigninHost starts and wires in before each test. Asynchronous
 * calls report through Result, whose await returns once a callback has stored a token or an error
 * description. The synchronous services are then called with the token's text. Order matters: init
 * stores the client credentials and app token that login and refreshToken rely on.
 */
package com.intel.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.intel.cloud.IdentityCloudServer;
import com.intel.common.Error;
import com.intel.common.JsonList;
import com.intel.common.Variant;
import com.intel.communication.rest.Rest;
import com.intel.communication.rest.RestException;
import com.intel.communication.rest.Settings;
import com.intel.profile.FullProfile;
import com.intel.profile.ProfileService;
import com.intel.profile.UserDetails;
import com.intel.profile.UserDetailsExtended;
import com.intel.profile.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's public calls against the stand-in identity and cloud server. */
@RunWith(RobolectricTestRunner.class)
public class CloudSdkTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // newProcess runs before install so that no token or credentials carry over from an
        // earlier test; failuresReachTheCallbacks relies on starting with none.
        SigninHost.newProcess();
        SigninHost.install(app);
    }

    /** Collects what one of the SDK's callbacks reports: a token, or an error description. */
    static class Result implements InitCallback, LoginCallback, RefreshTokenCallback {
        /**
         * The field is volatile because a callback may set it on another thread while await reads
         * it on the test thread.
         */
        volatile Object value;

        public void onSuccess(AccessToken token) {
            value = token;
        }

        public void onFail(Error error) {
            // A failure is stored as its description string, so tests compare errors by text and
            // successes by casting to AccessToken.
            value = error.getDescription();
        }

        /**
         * value stays null until a callback fires, and that is what SigninHost.waitFor is given to
         * watch.
         */
        Object await() throws Exception {
            return SigninHost.waitFor(new Callable<Object>() {
                public Object call() {
                    return value;
                }
            });
        }
    }

    /**
     * Collects the given key from each element of a JSON list in list order, for example each
     * entry's "scope" field.
     */
    private static List<String> items(JsonList list, String key) {
        List<String> items = new ArrayList<String>();
        for (Variant v : list) {
            items.add(v.getJsonData().getString(key));
        }
        return items;
    }

    @Test
    public void appTokenFromInitAndItsRefresh() throws Exception {
        Result init = new Result();
        // init fetches the app's two-legged token, and the space-separated scope string comes back
        // as two scope entries.
        Auth.init(app, "client-a", "secret-a", "user:details profile", init);
        String token = ((AccessToken) init.await()).getAccessToken();
        assertTrue(Auth.isAppAuthorized());
        assertFalse(Auth.isLoggedIn());
        assertEquals(token, Auth.getAccessToken().getAccessToken());

        TokenInfo info = AuthorizationService.getTokenInfo(token);
        assertEquals("client-a", info.getClientId());
        assertEquals(List.of("user:details", "profile"), items(info.getScopes(), "scope"));
        String instance = AuthorizationService.getApplicationInstance(token).getInstance();
        assertFalse(instance.isEmpty());
        // The application instance is stable: asking twice with the same token gives the same
        // non-empty value.
        assertEquals(instance, AuthorizationService.getApplicationInstance(token).getInstance());

        // A two legged token is fetched again through init with the stored credentials.
        Result refresh = new Result();
        Auth.refreshToken(refresh);
        String renewed = ((AccessToken) refresh.await()).getAccessToken();
        // The refreshed token must differ from the old one, become the current token and still
        // belong to the same client.
        assertNotEquals(token, renewed);
        assertEquals(renewed, Auth.getAccessToken().getAccessToken());
        assertEquals("client-a", AuthorizationService.getTokenInfo(renewed).getClientId());
    }

    @Test
    public void userTokenFromLoginReadsAndPutsTheUser() throws Exception {
        Result init = new Result();
        Auth.init(app, "client-b", "secret-b", "user:details profile:write", init);
        init.await();
        // The short overload signs in with the credentials init stored.
        Result login = new Result();
        Auth.login(app, Auth.Provider.INTEL, "urn:intel:identity:oauth:oob:async", login);
        // Login completes only after the sign-in activity it opened is filled in and submitted.
        SigninHost.signIn(SigninHost.openLoginActivity(app), "ann@example.com", "pw");
        String token = ((AccessToken) login.await()).getAccessToken();
        assertTrue(Auth.isLoggedIn());
        assertEquals(token, Auth.getAccessToken().getAccessToken());

        // The user's email and account come from the sign-in, and the claim id must match between
        // the extended and basic details.
        UserDetailsExtended user = UserService.getUserDetailsExtended(token);
        assertEquals(List.of("ann@example.com"), items(user.getEmails(), "email"));
        assertEquals(List.of("INTEL"), items(user.getAccounts(), "account"));
        UserDetails details = UserService.getUserDetails(token);
        assertEquals(user.getClaimId(), details.getClaimId());
        assertTrue(details.getValidated());
        assertEquals(List.of("INTEL"), items(details.getAccounts(), "account"));
        // The user token carries exactly the scopes from init's scope string.
        assertEquals(List.of("user:details", "profile:write"),
                items(UserService.getAccessTokenScope(token).getScopes(), "scope"));

        // Only some fields are set; work is never set, so it reads back as the empty string.
        FullProfile profile = new FullProfile();
        profile.setFirstName("Ann");
        profile.setLastName("Lee");
        profile.setZipCode("02134");
        profile.setHome("555-0100");
        assertEquals("Ann", ProfileService.putFullProfile(user.getUserId(), token, profile).getFirstName());
        FullProfile mine = ProfileService.getFullProfile(token);
        assertEquals("Lee", mine.getLastName());
        assertEquals("02134", mine.getZipCode());
        assertEquals("555-0100", mine.getHome());
        assertEquals("", mine.getWork());
        // The stored profile is the same whether it is fetched by user id or through the token
        // alone.
        assertEquals("02134", ProfileService.getFullProfile(user.getUserId(), token).getZipCode());
        assertEquals("Ann", ProfileService.getBasicProfile(token).getFirstName());
        assertEquals("Lee", ProfileService.getBasicProfile(user.getUserId(), token).getLastName());

        // A three legged token is renewed with its refresh token; the old one stops working.
        Result refresh = new Result();
        Auth.refreshToken(refresh);
        String renewed = ((AccessToken) refresh.await()).getAccessToken();
        assertTrue(Auth.isLoggedIn());
        // The replaced token no longer resolves, so its token info has an empty client id.
        assertEquals("", AuthorizationService.getTokenInfo(token).getClientId());
        assertEquals("Ann", ProfileService.getBasicProfile(renewed).getFirstName());

        // logout clears both the app authorization and the user sign-in.
        Auth.logout();
        assertFalse(Auth.isAppAuthorized());
        assertFalse(Auth.isLoggedIn());
    }

    @Test
    public void failuresReachTheCallbacks() throws Exception {
        // Before any init there are no credentials and no token.
        Result login = new Result();
        Auth.login(app, Auth.Provider.INTEL, "urn:intel:identity:oauth:oob:async", login);
        assertEquals("Unable to get client_id, secret and scope. Did you execute init first?", login.await());
        Result refresh = new Result();
        Auth.refreshToken(refresh);
        assertEquals("Unable to refresh token. Not authenticated.", refresh.await());
        Result empty = new Result();
        // The long overload checks its parameters first, so an empty client id is refused before
        // any request is made.
        Auth.login(app, "", "secret", "scope", Auth.Provider.INTEL, "urn:intel:identity:oauth:oob:async", empty);
        assertEquals("Parameters should not be empty", empty.await());

        // Server down.
        IdentityCloudServer down = IdentityCloudServer.start();
        down.stop();
        // With the endpoint pointed there, init's token request fails and the app stays
        // unauthorized.
        Settings.CLOUD_SERVICES_ENDPOINT = down.getUrl();
        Result init = new Result();
        Auth.init(app, "client-a", "secret-a", "scope", init);
        assertEquals("Error trying to obtain two legged token", init.await());
        assertFalse(Auth.isAppAuthorized());
        try {
            // Rest reports the refused connection as a RestException whose message contains
            // "refused".
            new Rest(down.getUrl() + "/scope", Rest.HttpMethod.GET, null, (android.os.Bundle) null).send();
            throw new AssertionError("no RestException");
        } catch (RestException e) {
            assertTrue(e.getMessage().contains("refused"));
        }
        // The profile calls throw what failed, rather than hand back an empty profile.
        for (Callable<?> call : List.<Callable<?>>of(
                () -> ProfileService.putFullProfile("id", "token", new FullProfile()),
                () -> ProfileService.getFullProfile("id", "token"), () -> ProfileService.getFullProfile("token"),
                () -> ProfileService.getBasicProfile("id", "token"), () -> ProfileService.getBasicProfile("token"))) {
            try {
                // Each profile call must throw; reaching the next line means it returned a value
                // instead.
                call.call();
                throw new AssertionError("no RestException");
            } catch (RestException e) {
                assertTrue(e.getMessage().contains("refused"));
            }
        }
    }
}
