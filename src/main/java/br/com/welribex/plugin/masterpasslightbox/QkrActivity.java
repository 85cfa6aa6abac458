/*
 * Reads a redirect URI whose query carries numbered actions and turns each one into a value in the
 * private "NativeStorage" preferences, then closes at once without showing anything. onCreate
 * walks action0, action1 and onward until one is missing, and logs each action. It writes each
 * action's result through a fresh editor on a new background thread. Several writes may therefore
 * run at the same time and land after the activity has finished. A CLOSE action also starts the
 * activity bound to the close intent action. Actions with no matching branch are only logged.
 */
package br.com.welribex.plugin.masterpasslightbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class QkrActivity extends AppCompatActivity {

    protected static final String LOG_TAG = "QkrActivity";

    /**
     * Name of the private preferences file that every branch below writes to; it is public, so
     * other classes can reach it.
     */
    public static final String PREFS_NAME = "NativeStorage";

    private static final String TRANSACTION_ID = null;

    /**
     * Preference key for the saved token; unlike the constants below, it never appears as an
     * action value.
     */
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    /**
     * Action values compared against each actionN parameter; several of them double as the
     * preference key that their result is stored under.
     */
    private static final String LOGIN_SUCCESS = "LOGIN_SUCCESS";
    private static final String LOGIN_SUCCESS_REFRESH_TOKEN = "LOGIN_SUCCESS_REFRESH_TOKEN";
    private static final String REGISTER_SUCCESS = "REGISTER_SUCCESS";
    private static final String EXPRESS_CHECKOUT_DISAGREED = "EXPRESS_CHECKOUT_DISAGREED";
    private static final String EXPRESS_CHECKOUT_AGREED = "EXPRESS_CHECKOUT_AGREED";
    private static final String CHECKOUT_SUCCESS = "CHECKOUT_SUCCESS";
    private static final String CLOSE = "CLOSE";

    /**
     * Reassigned on every loop pass; each pass opens the same file by name.
     */
    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // The whole callback arrives in this URI's query string, e.g.
        // ?action0=LOGIN_SUCCESS&access_token0=abc&action1=CLOSE.
        final Uri data = intent.getData();

        // Upper bound on the index, so only action0 to action49 are read even if more are present.
        final int MAX_ACTIONS = 50;
        // A callback may carry several actions as action0, action1, ...
        for (int i=0 ; i < MAX_ACTIONS ; i++){
            String action = data.getQueryParameter("action" + i);
            // Numbering must be contiguous: with action0 and action2 but no action1, the loop
            // stops after action0 and action2 is ignored.
            if (action == null)
                break;

            Log.i(LOG_TAG, "MASTERPASS: "+action );

            sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Each action commits its own editor: its thread runs after the loop has moved on.
            final SharedPreferences.Editor editor = sharedPref.edit();

            // Logs the URI without its query, so tokens passed as parameters stay out of the log.
            Log.i(LOG_TAG, "MASTERPASS: "+data.buildUpon().clearQuery().build());

            // Login and registration both carry a token and store it the same way.
            if (action.equals(LOGIN_SUCCESS) || action.equals(REGISTER_SUCCESS)) {
                // The token index matches the action index: action1=LOGIN_SUCCESS reads
                // access_token1.
                final String accessToken = data.getQueryParameter("access_token" + i);

                // commit writes to disk synchronously and returns whether it succeeded, so it runs
                // off the main thread; the outcome is only logged.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            editor.putString(ACCESS_TOKEN, accessToken);
                            boolean success = editor.commit();

                            if (success) {
                                Log.e(LOG_TAG, ACCESS_TOKEN + ": saved");
                            }
                            else {
                                Log.e(LOG_TAG, ACCESS_TOKEN + ": ERRO SALVANDO");
                            }
                        }
                        catch(Exception e) {
                            Log.e(LOG_TAG, ACCESS_TOKEN + ": EXCEPTION", e);
                        }
                    }
                }).start();
            }
            else if (action.equals(EXPRESS_CHECKOUT_AGREED)) {
                // Agreed and disagreed share one key, EXPRESS_CHECKOUT_AGREED, set to true here
                // and false below; if both appear in one callback, whichever thread commits last
                // decides the stored value.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            editor.putBoolean(EXPRESS_CHECKOUT_AGREED, true);
                            boolean success = editor.commit();

                            if (success) {
                                Log.e(LOG_TAG, EXPRESS_CHECKOUT_AGREED + ": true");
                            }
                            else {
                                Log.e(LOG_TAG, EXPRESS_CHECKOUT_AGREED + ": ERRO SALVANDO");
                            }
                        }
                        catch(Exception e) {
                            Log.e(LOG_TAG, EXPRESS_CHECKOUT_AGREED + ": EXCEPTION", e);
                        }
                    }
                }).start();
            } else if (action.equals(EXPRESS_CHECKOUT_DISAGREED)) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Disagreeing stores false under the agreed key rather than under a
                            // key of its own.
                            editor.putBoolean(EXPRESS_CHECKOUT_AGREED, false);
                            boolean success = editor.commit();

                            if (success) {
                                Log.e(LOG_TAG, EXPRESS_CHECKOUT_AGREED + ": false");
                            }
                            else {
                                Log.e(LOG_TAG, EXPRESS_CHECKOUT_AGREED + ": ERRO SALVANDO");
                            }
                        }
                        catch(Exception e) {
                            Log.e(LOG_TAG, EXPRESS_CHECKOUT_AGREED + ": EXCEPTION", e);
                        }
                    }
                }).start();
            } else if (action.equals(CHECKOUT_SUCCESS)) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Only true is ever written here; nothing in this class resets it.
                            editor.putBoolean(CHECKOUT_SUCCESS, true);
                            boolean success = editor.commit();

                            if (success) {
                                Log.e(LOG_TAG, CHECKOUT_SUCCESS + ": true");
                            }
                            else {
                                Log.e(LOG_TAG, CHECKOUT_SUCCESS + ": ERRO SALVANDO");
                            }
                        }
                        catch(Exception e) {
                            Log.e(LOG_TAG, CHECKOUT_SUCCESS + ": EXCEPTION", e);
                        }
                    }
                }).start();
            } else if (action.equals(CLOSE)) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            editor.putBoolean(CLOSE, true);
                            boolean success = editor.commit();

                            if (success) {
                                Log.e(LOG_TAG, CLOSE + ": true");
                            }
                            else {
                                Log.e(LOG_TAG, CLOSE + ": ERRO SALVANDO");
                            }
                        }
                        catch(Exception e) {
                            Log.e(LOG_TAG, CLOSE + ": EXCEPTION", e);
                        }
                    }
                }).start();

                // Launches whatever activity handles this action string; FLAG_ACTIVITY_CLEAR_TOP
                // removes the activities above it if it is already in the task. This call does not
                // wait for the CLOSE commit above.
                startActivity(new Intent("welribex.plugin.masterpasslightbox.CLOSE").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
        // Runs after all actions are dispatched, even when none were found; the write threads hold
        // their own editors and keep going after the activity ends.
        finish();
    }
}
