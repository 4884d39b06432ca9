package com.server.auditor.ssh.client.onboarding;

/**
 * The extras a trial registration hands back to the onboarding's sign-in.
 */
public final class TrialLoginActivity {

    public static final String EXTRA_EMAIL = "extra_email";
    public static final String EXTRA_PASSWORD = "extra_password";

    private TrialLoginActivity() {
    }
}
