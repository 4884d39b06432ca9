/*
 * Drives a sign-in form and routes the account service's answers back to subclasses. onCreate gets
 * the preferences and the account API from the app factory, onViewCreated binds the fields through
 * setupViews, and subclasses call onSubmit to read the form before sending a request. Answers
 * arrive as local broadcasts for four account actions, which a receiver hands to onActionResult
 * only while the fragment is resumed; processResult then stores the returned key and plan flags.
 * showError and resetState share one error label and the two field errors with every subclass.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.ApiKey;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.AppInstance;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.synchronization.api.UserApi;
import com.server.auditor.ssh.client.utils.dialogs.LoadingDialog;

/**
 * The sign-in form: an email and a password. The account requests' results come back, while the
 * form is shown, through onActionResult.
 */
public abstract class BaseLoginFragment extends Fragment {

    protected String email;
    protected String password;
    protected String displayName;
    protected MaterialEditText emailField;
    protected MaterialEditText passwordField;
    protected LoadingDialog progressDialog;
    protected SharedPreferences preferences;
    protected UserApi settingsStore;
    private TextView errorView;

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a result code reports 0, which LoginFragment treats as a
            // failure; the extras carry the account data that processResult reads.
            onActionResult(intent.getAction(), intent.getIntExtra(UserApi.RESULT_CODE, 0), intent.getExtras());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppFactory.getInstance().getPreferences();
        settingsStore = AppFactory.getInstance().getUserApi();
        progressDialog = new LoadingDialog(getString(R.string.progress_wait));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter is rebuilt on each resume and unregistered in onPause, so answers broadcast
        // while the form is paused or gone never reach onActionResult.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{UserApi.ACTION_CHECK_USERNAME, UserApi.ACTION_REGISTRATION,
                UserApi.ACTION_REGISTRATION_FOR_TRIAL, UserApi.ACTION_LOGIN}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(resultReceiver, filter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(resultReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Runs from onViewCreated; until then the fields are null, so onSubmit, resetState and
     * showError need the view to exist first.
     */
    protected void setupViews(View view) {
        emailField = view.findViewById(R.id.email_field);
        passwordField = view.findViewById(R.id.password_field);
        errorView = view.findViewById(R.id.error_message);
    }

    /**
     * Reads the form; the name shown for the account is the email's part before the "@".
     */
    protected boolean onSubmit() {
        email = emailField.getText().toString().trim();
        password = passwordField.getText().toString();
        // Splits at the first "@", so text without one becomes the whole name; the email is
        // trimmed but the password is kept exactly as typed.
        displayName = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        // The password goes to the account API before any request, and old errors are cleared so
        // only the next answer's errors show.
        settingsStore.setPassword(password);
        resetState();
        return true;
    }

    protected abstract void onActionResult(String action, int resultCode, Bundle extras);

    /**
     * Keeps the account a log-in answered with: its key, and what the server says of its plan.
     */
    protected void processResult(Runnable onSettingsLoaded, Bundle extras) {
        // The username falls back to the typed email when the answer lacks one; the key is stored
        // as the answer gives it.
        TermiusStorage.setApiKey(new ApiKey(extras.getString("username", email), extras.getString("key")));
        // Missing plan flags are stored as false; apply writes them in the background, so the
        // callback runs without waiting for the disk.
        preferences.edit()
                .putBoolean(AppInstance.PRO_MODE, extras.getBoolean("pro_mode", false))
                .putBoolean(AppInstance.TRIAL, extras.getBoolean("is_trial", false))
                .putBoolean(AppInstance.EMAIL_VERIFIED, extras.getBoolean("email_verified", false))
                .apply();
        onSettingsLoaded.run();
    }

    /**
     * A new account signs in at once.
     */
    protected void onRegistered() {
        settingsStore.login(email, password);
    }

    protected void resetState() {
        errorView.setVisibility(View.GONE);
        emailField.setError(null);
        passwordField.setError(null);
    }

    protected void showError(int messageId) {
        showError(getString(messageId));
    }

    protected void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    protected String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
