/*
 * Registration screen that checks whether an email is free and then creates either a plain account
 * or a trial. A submit validates the email format and the password locally, stores the
 * sync-identities choice and asks the user API to check the name. The answer is handled in
 * onActionResult: if the name is available a User is built and sent to registration or
 * registrationForTrial; if it is taken, a dialog can post RegistrationFailedEvent to the host
 * activity. A successful trial returns the email and password in the result intent with code 2. A
 * nested ViewModel scores the password with zxcvbn on a background thread and drives the strength
 * bar.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.nulabinc.zxcvbn.Zxcvbn;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.AppInstance;
import com.server.auditor.ssh.client.billing.BillingConstants;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.AmplitudeSession;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.utils.EventBusHelper;
import com.server.auditor.ssh.client.utils.UserHostValidator;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.widget.PasswordStrengthBar;

public class RegistrationFragment extends BaseLoginFragment {
    private CheckBox syncPasswordCheckBox;
    private PasswordStrengthStatusViewModel passwordStrengthViewModel;
    /**
     * Feature code used for analytics and for the desktop-icon flag. It stays 109 unless
     * onViewCreated reads another value from the arguments.
     */
    private int futureType = 109;

    /**
     * future_type is stored only when non-null, so readers of the bundle fall back to 109.
     */
    public static RegistrationFragment newInstance(boolean isTrialRegistration, Integer futureType) {
        Bundle args = new Bundle();
        RegistrationFragment registrationFragment = new RegistrationFragment();
        args.putBoolean("is_trial", isTrialRegistration);
        if (futureType != null) {
            args.putInt("future_type", futureType);
        }
        registrationFragment.setArguments(args);
        return registrationFragment;
    }

    private void setupAlreadyHaveAccount(View view) {
        Button alreadyHaveAccountButton =
                view.findViewById(R.id.alreadyHaveAnAccount);
        View alreadyHaveLayout =
                view.findViewById(R.id.alreadyHaveAnAccountLayout);
        alreadyHaveLayout.setVisibility(View.VISIBLE);

        alreadyHaveAccountButton.setOnClickListener(this::onAlreadyHaveAccountClicked);
    }

    private void setupCreateAccountButton(View view) {
        Button createAccountButton =
                view.findViewById(R.id.login_button);
        createAccountButton.setText(R.string.create_account);
        createAccountButton.setOnClickListener(this::onLoginClicked);
    }

    private void onLoginClicked(View view) {
        onSubmit();
    }

    /**
     * Opening the login screen is posted to the current thread's queue, so it runs after finish
     * has already been requested on this activity.
     */
    private void onAlreadyHaveAccountClicked(View view) {
        new Handler().post(this::openLoginScreen);
        getActivity().finish();
    }

    /**
     * Runs after onSubmit shows the progress dialog, and each failing check hides it again. The
     * name-check answer is handled under action_check_username in onActionResult.
     */
    private void attemptRegistration() {
        if (!UserHostValidator.isUserAtHost(email)) {
            progressDialog.hide();
            showError(R.string.error_incorrect_format);
        } else if (TextUtils.isEmpty(password)) {
            progressDialog.hide();
            passwordField.setError(getString(R.string.error_empty_password));
        } else {
            // The checkbox is set GONE in setupViews, but its checked state is still stored here
            // and sent to analytics.
            preferences.edit()
                    .putBoolean(getString(R.string.settings_key_sync_identities), syncPasswordCheckBox.isChecked())
                    .apply();
            AppFactory.getInstance()
                    .getUserApi()
                    .checkUserName(email);
            Analytics.getInstance().setSyncKeyPasswords(syncPasswordCheckBox.isChecked());
        }
    }

    private void registerUser() {
        // The purchase token defaults to empty and the SKU to BillingConstants.DEFAULT_SKU, so a
        // user with no stored purchase still sends a SKU.
        String proPurchaseToken = preferences.getString("sa_pro_purchase_tooken", "");
        String subscriptionSku = preferences.getString("sa_pro_subscription_sku", BillingConstants.DEFAULT_SKU);
        String packageName = getActivity().getPackageName();
        // The analytics session is attached only when both the session id and the device id exist;
        // otherwise null goes into the User.
        AmplitudeSession amplitudeSession =
                (Analytics.getInstance().getSessionId() != null
                        && Analytics.getInstance().getDeviceId() != null) ?
                        new AmplitudeSession(Analytics.getInstance().getSessionId(),
                                Analytics.getInstance().getDeviceId(), null) : null;
        // displayName is passed for two of the constructor arguments.
        User user = new User(email, displayName, displayName, amplitudeSession, getDeviceName(),
                proPurchaseToken, subscriptionSku, "", packageName);

        // The trial path requires the is_trial argument; a missing argument bundle means plain
        // registration. The desktop flag is true only for futureType 117, which getFeatureName
        // maps to DesktopIconAtHosts.
        if (getArguments() != null && getArguments().getBoolean("is_trial", false)) {
            boolean isDesktopIcon =
                    futureType == 117;
            AppFactory.getInstance().getUserApi().registrationForTrial(user, isDesktopIcon);
        } else {
            AppFactory.getInstance().getUserApi().registration(user);
        }
    }

    private void showErrorFromBundle(Bundle extras) {
        // Uses the message from the result bundle when present, and the incorrect-format text
        // otherwise.
        String errorMessage = extras.getString("bundle_result_message",
                getString(R.string.error_incorrect_format));
        if (progressDialog.isShowing()) progressDialog.hide();
        showError(errorMessage);
    }

    private void showWrongCredentials() {
        if (progressDialog.isShowing()) progressDialog.hide();
        showError(R.string.error_wrong_login_password);
        // Shows the error on the form and also under the password field, with its underline made
        // visible.
        passwordField.setHideUnderline(false);
        passwordField.setError(getString(R.string.error_wrong_login_password));
    }

    private void onLoginResult(Bundle extras) {
        processResult(this::onSettingsLoaded, extras);
    }

    /**
     * Callback passed to processResult. It does work only while the fragment is visible: settings
     * are stored first, then the activity ends with result code 1 and its own intent.
     */
    private void onSettingsLoaded() {
        if (progressDialog.isShowing()) progressDialog.hide();
        if (isVisible()) {
            SASettings settings = new SASettings(getActivity());
            settingsStore.putSettingsFirstly(settings);
            getActivity().setResult(1, getActivity().getIntent());
            getActivity().finish();
        }
    }

    private void openLoginScreen() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        intent.setAction("sa_action_login");
        // FLAG_ACTIVITY_FORWARD_RESULT makes the new activity return its result to whoever started
        // this one, because this activity finishes right afterwards.
        intent.putExtra("is_need_update_subscription", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
    }

    private void onCreateAccountClicked(DialogInterface dialogInterface, int i) {
        // LoginActivity.onRegistrationFailed receives this event, which carries the email typed so
        // far.
        EventBusHelper.getInstance().post(new RegistrationFailedEvent(emailField.getText().toString()));
    }

    private void onCancelClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * The colours are set in the show listener because AlertDialog.getButton returns the buttons
     * only after the dialog has been created and shown.
     */
    private void onDialogShow(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.accent));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(R.color.black_alpha_54));
    }

    /**
     * Maps a feature code to the Source value of the Trial Started event. Any code not listed
     * gives null.
     */
    private String getFeatureName(int futureType) {
        switch (futureType) {
            case 109:
                return "WelcomeScreen";
            case 110:
                return "NavPanel";
            case 116:
                return "KeyboardBar";
            case 102:
                return "HostChaining";
            case 101:
                return "AgentForwarding";
            case 107:
                return "EnvVariable";
            case 111:
                return "AutoComplete";
            case 113:
                return "Settings";
            case 112:
                return "PatternLock";
            case 103:
                return "Proxy";
            case 115:
                return "Widget";
            case 100:
                return "Snippet";
            case 105:
                return "Sync";
            case 117:
                return "DesktopIconAtHosts";
            default:
                return null;
        }
    }

    private void setupPasswordStrength(View view) {
        PasswordStrengthBar passwordStrengthBar =
                view.findViewById(R.id.password_strength_bar);
        passwordStrengthBar.setVisibility(View.VISIBLE);

        // Observed with the fragment as lifecycle owner; setStrengthBar ignores null scores.
        passwordStrengthViewModel.getStrength().observe(this, strength -> {
            setStrengthBar(passwordStrengthBar, strength);
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Each edit pushes the full text into the ViewModel, which starts a new strength
            // measurement.
            @Override
            public void afterTextChanged(Editable s) {
                String currentPassword = s.toString();
                passwordStrengthViewModel.setPassword(currentPassword);
            }
        });
    }

    private static void setStrengthBar(PasswordStrengthBar passwordStrengthBar, Integer strength) {
        if (strength != null) {
            passwordStrengthBar.setStrength(strength);
        }
    }

    @Override
    protected void setupViews(final View view) {
        super.setupViews(view);
        syncPasswordCheckBox = view.findViewById(R.id.checkBoxSyncSshKeyPassword);
        syncPasswordCheckBox.setVisibility(View.GONE);
        view.findViewById(R.id.buttonForgotPassword).setVisibility(View.GONE);

        passwordField.setFloatingLabelText(getString(R.string.set_password_hint));

        setupPasswordStrength(view);
        setupAlreadyHaveAccount(view);
        setupCreateAccountButton(view);
    }

    @Override
    protected void onActionResult(String action, int resultCode, Bundle extras) {
        // State is reset before every result, whatever action it belongs to.
        resetState();
        switch (action) {
            case "action_check_username": {
                if (resultCode == 200) {
                    // A missing flag counts as not available, which leads to the existing-account
                    // dialog.
                    boolean isNameAvailable = extras.getBoolean("bundle_result", false);
                    if (isNameAvailable) {
                        registerUser();
                    } else {
                        if (progressDialog.isShowing()) progressDialog.hide();
                        showError(R.string.this_email_already_used);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
                        builder.setTitle(R.string.existing_account);
                        builder.setMessage(R.string.existing_account_dialog_text);
                        // OK posts RegistrationFailedEvent so the host activity swaps in the login
                        // screen; Cancel only closes the dialog.
                        builder.setPositiveButton(getResources().getText(R.string.ok), this::onCreateAccountClicked);
                        builder.setNegativeButton(getResources().getText(R.string.cancel).toString().toUpperCase(), this::onCancelClicked);

                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener(dialogInterface -> onDialogShow(dialog, dialogInterface));
                        dialog.show();

                    }
                } else {
                    String errorMessage = extras.getString("bundle_result_message",
                            getString(R.string.error_incorrect_format));
                    if (progressDialog.isShowing()) progressDialog.hide();
                    showError(errorMessage);
                }
                break;
            }
            case "action_registration": {
                // The stored purchase token and SKU are removed only when the result code is 201;
                // any other code leaves them in place.
                if (resultCode == 201) {
                    preferences.edit()
                            .remove("sa_pro_purchase_tooken")
                            .apply();
                    preferences.edit()
                            .remove("sa_pro_subscription_sku")
                            .apply();
                    onRegistered();
                } else {
                    showErrorFromBundle(extras);
                }
                break;
            }
            case "action_registration_for_trial": {
                if (resultCode == 201) {
                    // The analytics identity is set before Trial Started is logged. The event's
                    // Source value is derived from futureType through getFeatureName.
                    Analytics.getInstance().setUserId(email);
                    Analytics.getInstance().setStringProperty("Email", email);
                    Analytics.getInstance().markTrialUsed();
                    Analytics.getInstance().addStringProperty("Source",
                            Analytics.getInstance().getStoredSource());
                    Analytics.getInstance().logEventWithProperty(
                            "Trial Started", "Source",
                            getFeatureName(futureType));

                    // The email and password go back in the launching intent under
                    // TrialLoginActivity's extra keys with result code 2, and then the trial hook
                    // runs and the activity finishes.
                    Intent intent = getActivity().getIntent();
                    intent.putExtra(TrialLoginActivity.EXTRA_EMAIL, email);
                    intent.putExtra(TrialLoginActivity.EXTRA_PASSWORD, password);
                    getActivity().setResult(2, intent);
                    AppInstance.getInstance().onTrialStarted();
                    getActivity().finish();
                } else {
                    showErrorFromBundle(extras);
                }
                break;
            }
            case "action_login": {
                // Result code 200 or 201 counts as a successful login; any other code shows wrong
                // credentials.
                if (resultCode == 200 ||
                        resultCode == 201) {
                    onLoginResult(extras);
                } else {
                    showWrongCredentials();
                }
                break;
            }
        }
    }

    @Override
    protected boolean onSubmit() {
        if (super.onSubmit()) {
            if (!progressDialog.isShowing()) progressDialog.show(getContext());
            attemptRegistration();
        }
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this fragment, so it persists across configuration changes
        // while the fragment is retained.
        passwordStrengthViewModel =  ViewModelProviders.of(this)
                .get(PasswordStrengthStatusViewModel.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without the argument, the default 109 applies, which matches the field's initial
            // value.
            futureType = args.getInt("future_type",
                    109);
        }
    }

    /**
     * Chains password text to a strength score. Each new password makes switchMap move to a fresh
     * LiveData filled by its own thread, so observers see only the score for the latest password.
     */
    public static class PasswordStrengthStatusViewModel extends ViewModel {
        private MutableLiveData<String> passwordLiveData = new MutableLiveData<>();
        private LiveData<Integer> strengthLiveData =
                Transformations.switchMap(passwordLiveData, PasswordStrengthStatusViewModel::measureStrengthAsync);

        private static void measureStrength(String password, MutableLiveData<Integer> result) {
            Zxcvbn zxcvbn = new Zxcvbn();
            // postValue is required because this runs off the main thread.
            result.postValue(zxcvbn.measure(password).getScore());
        }

        private static LiveData<Integer> measureStrengthAsync(String password) {
            MutableLiveData<Integer> passwordStrengthLiveData = new MutableLiveData<>();

            // One thread starts per password change. A slower earlier thread posts into a LiveData
            // that switchMap no longer follows, so its score is not shown.
            new Thread(() -> {
                measureStrength(password, passwordStrengthLiveData);
            }).start();

            return passwordStrengthLiveData;
        }

        public PasswordStrengthStatusViewModel() {
            // Seeding the password with an empty string makes switchMap measure once as soon as
            // the strength is observed, giving an initial score before any typing.
            passwordLiveData.setValue("");
        }

        public void setPassword(String password) {
            passwordLiveData.setValue(password);
        }

        public LiveData<Integer> getStrength() {
            return strengthLiveData;
        }
    }
}
