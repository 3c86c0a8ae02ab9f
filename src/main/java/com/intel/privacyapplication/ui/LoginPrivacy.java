/*
 * Login screen that signs the user in or out through Auth and, once the user is signed in, offers
 * a button into PrivacyActivity. At creation, the stored login state from Utils decides the
 * welcome text, the Login/Logout label and whether the GO button shows. The login button's label
 * doubles as state: "Login" starts doLogin, and any other label logs out and resets the screen.
 * doLogin's callbacks post view changes through runOnUiThread. A failed login stores its
 * description and shows the error dialog, whose only button closes the activity.
 */
package com.intel.privacyapplication.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.awareness.AwareHub.R;
import com.intel.identity.AccessToken;
import com.intel.identity.Auth;
import com.intel.identity.LoginCallback;
import com.intel.privacyapplication.utils.GetUserDetailsTask;
import com.intel.privacyapplication.utils.Utils;

/**
 * LoginPrivacy is a class that handles all the interactions with the user with
 * reference to his/her privacy.
 * <p/>
 * This class handles the CREATE event for the activity LoginPrivacy.
 * <p/>
 * If the user is logged in, a welcome message is shown. Otherwise the
 * content will show "Hi Anonymous!" instead.
 */
public class LoginPrivacy extends Activity {

    private static final String TAG = "PrivacyApplication - LoginPrivacy";
    private TextView mWelcomeMsg;
    private TextView mStatusMsg;

    private Button mBtnGO;
    private Button mBtnLogin;

    //CONSTANTS values
    private static final int DIALOG_ERROR = 10;

    private String mErrorDescription;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ps_login_layout);

        // Welcome TextView
        mWelcomeMsg = (TextView) findViewById(R.id.ps_welcomeMsg);
        // TexView Status
        mStatusMsg = (TextView) findViewById(R.id.ps_textViewStatus);
        // Login Button
        mBtnLogin = (Button) findViewById(R.id.ps_buttonLogin);
        // GO Button
        mBtnGO = (Button) findViewById(R.id.ps_buttonPrivacy);

        // All four views must exist; otherwise the screen stays inert, with no listeners attached.
        if (mWelcomeMsg != null && mStatusMsg != null && mBtnLogin != null && mBtnGO != null) {

            // If the user is already logged in, update the status view and buttons
            if (Utils.isLoggedIn(getApplicationContext())) {
                mWelcomeMsg.setText("Welcome User!");
                mStatusMsg.setVisibility(View.GONE);
                mBtnLogin.setText("Logout");
                mBtnGO.setVisibility(View.VISIBLE);

                // GO is wired up only when the user is already logged in at creation; logging in
                // during this session does not reveal it on this screen.
                mBtnGO.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getApplicationContext(), PrivacyActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Started from the application context, which is why
                        // FLAG_ACTIVITY_NEW_TASK is added; this screen then closes.
                        getApplicationContext().startActivity(intent);
                        finish();
                    }
                });
            }

            // Setup listener for LOGIN BUTTON
            mBtnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBtnLogin.getText() != null) {

                        // The label comparison decides the action, so the texts set elsewhere must
                        // stay exactly "Login" and "Logout".
                        if (mBtnLogin.getText().equals("Login")) {
                            doLogin();
                        } else {

                            try {
                                // Local state is cleared before the remote logout. If either call
                                // throws, the error is shown, but the screen still resets to
                                // logged out.
                                Utils.logOut(getApplicationContext());
                                Auth.logout();

                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),
                                        "Logout Error: " + e.getMessage(), Toast.LENGTH_LONG)
                                        .show();
                            }

                            mStatusMsg.setVisibility(View.VISIBLE);
                            mWelcomeMsg.setText("Hi Anonymous!");
                            mBtnLogin.setText("Login");
                            mBtnGO.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Set up the login engine to provide an access to Intel ID credentials.
     */
    private void doLogin() {
        Auth.login(getApplicationContext(), "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET", "user:details", Auth.Provider.INTEL,
                "urn:intel:identity:oauth:oob:async", new LoginCallback() {

                    public void onSuccess(AccessToken accessToken) {
                        Log.d(TAG, "Success login");

                        // Get the user details
                        new GetUserDetailsTask(accessToken, LoginPrivacy.this).execute();

                        runOnUiThread(new Runnable() {
                            public void run() {
                                mWelcomeMsg.setText("Checking owner user...");
                                mStatusMsg.setVisibility(View.GONE);

                                // Do we need to disabled it? is asyncTask
                                mBtnLogin.setEnabled(false);
                            }
                        });
                    }

                    public void onFail(com.intel.common.Error error) {
                        // Saved to a field because onCreateDialog reads it when building the
                        // alert.
                        mErrorDescription = "Auth Login Failed: " + error.getDescription();
                        Log.d(TAG, mErrorDescription);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Goes through the activity's managed dialogs, which call
                                // onCreateDialog with this id.
                                showDialog(DIALOG_ERROR);
                            }
                        });
                    }
                });

    }

    /**
     * Shows a dialog on login error.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alert = null;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_ERROR:
                builder = new AlertDialog.Builder(LoginPrivacy.this);
                // Cancelable, so the back key dismisses the alert without closing the activity.
                builder.setMessage(mErrorDescription).setCancelable(true)
                        .setNegativeButton("Close Application", new CloseOnClickListener());
                alert = builder.create();

                alert.show();

                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Handle the click action into close button. Finishes the activity.
     */
    private final class CloseOnClickListener implements
            android.content.DialogInterface.OnClickListener {
        /**
         * Finishes the activity when the error dialog's button is pressed.
         */
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }
}
