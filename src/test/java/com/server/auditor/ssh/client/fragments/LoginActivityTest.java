/*
 * Drives the registration and login screen end to end against a local account server. Each test
 * seeds accounts on the server and launches the activity with an intent action that picks the
 * mode. It then types into the fields and clicks, and checks the screen, the result handed back,
 * and what the server or app storage recorded. Replies come back through the main looper, so
 * results are awaited with Wait rather than read right after a click.
 */
package com.server.auditor.ssh.client.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.AppTestRunner;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.Wait;
import com.server.auditor.ssh.client.app.ApiKey;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.AppInstance;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginFragment;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import accountserver.AccountServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    private AccountServer server;
    private LoginActivity activity;

    /**
     * A new server for each test. Its base URL goes into the preference the HTTP client reads and
     * is committed before any activity is built.
     */
    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(0);
        AppFactory.getInstance().getPreferences().edit().putString(RetrofitHelper.BASE_URL_SETTING, server.getBaseUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The action picks the mode: MAIN opens registration, the login action opens login, and the
     * trial action registers for a trial.
     */
    private void launch(String action) {
        activity = Robolectric.buildActivity(LoginActivity.class, new Intent(action)).setup().get();
    }

    private void submit(String email, String password) {
        ((EditText) activity.findViewById(R.id.email_field)).setText(email);
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        // The click both validates and sends, so the fields must be filled first.
        activity.findViewById(R.id.login_button).performClick();
    }

    private String error() {
        TextView error = activity.findViewById(R.id.error_message);
        // Null while the error view is hidden, so stale text is never reported.
        return error.isShown() ? error.getText().toString() : null;
    }

    /**
     * Puts an account straight into the server's map, with the key "key-" plus the email, which
     * login later hands back.
     */
    private void account(String email, String password) {
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        account.addProperty("password", password);
        account.addProperty("key", "key-" + email);
        server.accounts.put(email, account);
    }

    @Test
    public void registrationCreatesAndSignsIn() {
        launch(Intent.ACTION_MAIN);
        assertEquals("Create account", activity.getSupportActionBar().getTitle());
        submit("not-an-email", "secret");
        // A malformed email shows in the shared error view, while an empty password is reported as
        // an error on the field itself.
        assertEquals(activity.getString(R.string.error_incorrect_format), error());
        submit("new@example.com", "");
        assertEquals(activity.getString(R.string.error_empty_password),
                ((EditText) activity.findViewById(R.id.password_field)).getError().toString());

        // The bar is polled because the score does not update at once: a three-letter password
        // scores 1 and the long mixed one scores 5.
        ProgressBar strength = activity.findViewById(R.id.password_strength_bar);
        ((EditText) activity.findViewById(R.id.password_field)).setText("abc");
        Wait.until("a weak score", () -> strength.getProgress() == 1);
        ((EditText) activity.findViewById(R.id.password_field)).setText("Tr0ub4dor&3-horse-Battery");
        Wait.until("a strong score", () -> strength.getProgress() == 5);

        submit("new@example.com", "Tr0ub4dor&3-horse-Battery");
        Wait.until("the screen to finish", activity::isFinishing);
        // Result code 1 ends a normal sign-in: the server stored the password, and the app now
        // holds the new, non-pro account.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("Tr0ub4dor&3-horse-Battery", server.accounts.get("new@example.com").get("password").getAsString());
        assertEquals("new@example.com", AppInstance.getInstance().getAccount().getUsername());
        assertFalse(AppInstance.getInstance().isProMode());
    }

    @Test
    public void existingAccountOpensLogin() {
        // Registering an email the server already has shows the error and a dialog. The dialog's
        // positive button switches to the login form and keeps the email.
        account("old@example.com", "pw");
        launch(Intent.ACTION_MAIN);
        submit("old@example.com", "other");
        Wait.until("the existing-account dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(activity.getString(R.string.this_email_already_used), error());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until("the login screen", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof LoginFragment);
        assertEquals("Log in", activity.getSupportActionBar().getTitle());
        assertEquals("old@example.com", ((EditText) activity.findViewById(R.id.email_field)).getText().toString());
    }

    @Test
    public void trialRegistrationHandsBackTheCredentials() {
        launch("sa_action_registration_for_trial");
        submit("trial@example.com", "pw-for-trial");
        Wait.until("the screen to finish", activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        // The trial flow ends with code 2 and returns the credentials as extras, and it still
        // creates the account on the server.
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals("trial@example.com", result.getStringExtra(TrialLoginActivity.EXTRA_EMAIL));
        assertEquals("pw-for-trial", result.getStringExtra(TrialLoginActivity.EXTRA_PASSWORD));
        assertTrue(server.accounts.containsKey("trial@example.com"));
    }

    @Test
    public void loginChecksThePassword() {
        account("me@example.com", "right");
        launch("sa_action_login");
        assertEquals("Log in", activity.getSupportActionBar().getTitle());
        submit("me@example.com", "wrong");
        // A wrong password leaves the screen open with the login error, and the retry succeeds.
        Wait.until("the error", () -> activity.getString(R.string.error_wrong_login_password).equals(error()));
        submit("me@example.com", "right");
        Wait.until("the screen to finish", activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        // The stored API key is the one the server keeps for the account.
        assertEquals("key-me@example.com", TermiusStorage.getInstance().apiKey.key);
    }

    @Test
    public void proAccountWithPurchaseUpdatesSubscription() {
        account("pro@example.com", "pw");
        // A stored key, plus pro mode with a saved purchase token and SKU, makes the activity
        // finish during setup.
        TermiusStorage.setApiKey(new ApiKey("pro@example.com", "key-pro@example.com"));
        AppFactory.getInstance().getPreferences().edit().putBoolean(AppInstance.PRO_MODE, true)
                .putString("sa_pro_purchase_tooken", "token-1").putString("sa_pro_subscription_sku", "sku-1").commit();
        launch(Intent.ACTION_MAIN);
        assertTrue(activity.isFinishing());
        // The update lands in the server's list some time after launch, carrying the account, the
        // token and the SKU.
        Wait.until("the update to arrive", () -> !server.subscriptionUpdates.isEmpty());
        JsonObject update = server.subscriptionUpdates.get(0);
        assertEquals("pro@example.com", update.get("account").getAsString());
        assertEquals("token-1", update.get("purchase_token").getAsString());
        assertEquals("sku-1", update.get("sku").getAsString());
    }
}
