package com.server.auditor.ssh.client.fragments.loginregistration;

/**
 * A registration stopped because the email has an account; the message is that email.
 */
public class RegistrationFailedEvent {

    private final String message;

    public RegistrationFailedEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
