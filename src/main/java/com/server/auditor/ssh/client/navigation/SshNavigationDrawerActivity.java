package com.server.auditor.ssh.client.navigation;

/**
 * The main screen's holder of work that waits for the session service.
 */
public final class SshNavigationDrawerActivity {

    /**
     * Work that runs once the session service is bound.
     */
    public interface IntentHandler extends Runnable {
    }

    private SshNavigationDrawerActivity() {
    }
}
