/*
 * Sends the form's email and password as a log-in and acts on the answer: success stores the
 * account and closes the activity with result 1, any other code shows a wrong-credentials error.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.synchronization.api.UserApi;

/**
 * Signs in to an existing account; a successful log-in finishes the screen with result 1.
 */
public class LoginFragment extends BaseLoginFragment {

    private static final String ARG_EMAIL = "email";

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * The form opens with the email that has an account, and says so.
     */
    public static LoginFragment newInstanceWithError(String email) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);
        Button loginButton = view.findViewById(R.id.login_button);
        loginButton.setText(R.string.login);
        loginButton.setOnClickListener(v -> onSubmit());
        // Set only by newInstanceWithError: the form then opens prefilled with that email and the
        // already-used message.
        if (getArguments() != null && getArguments().getString(ARG_EMAIL) != null) {
            emailField.setText(getArguments().getString(ARG_EMAIL));
            showError(R.string.this_email_already_used);
        }
    }

    @Override
    protected boolean onSubmit() {
        // super fills email and password from the fields, so it must run before login reads them.
        super.onSubmit();
        progressDialog.show(getContext());
        settingsStore.login(email, password);
        return true;
    }

    @Override
    protected void onActionResult(String action, int resultCode, Bundle extras) {
        // The base receiver also delivers registration and username-check answers, which this form
        // ignores.
        if (!UserApi.ACTION_LOGIN.equals(action)) {
            return;
        }
        progressDialog.hide();
        // A missing code arrives as 0 and so counts as a failure; the progress dialog is hidden
        // for every login answer.
        if (resultCode == 200 || resultCode == 201) {
            processResult(() -> {
                getActivity().setResult(1, getActivity().getIntent());
                getActivity().finish();
            }, extras);
        } else {
            showError(R.string.error_wrong_login_password);
            passwordField.setError(getString(R.string.error_wrong_login_password));
        }
    }
}
