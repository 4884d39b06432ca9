/*
 * Wraps a TerminalActivity and a pending action so that running it passes both to
 * TerminalActivity.connectSessionPerformActionInRunnable.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.server.auditor.ssh.client.utils.PendingAction;

public final class TerminalActivityRunnable implements Runnable {
    private final TerminalActivity activity;
    private final PendingAction action;

    public TerminalActivityRunnable(TerminalActivity activity, PendingAction action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        TerminalActivity.connectSessionPerformActionInRunnable(activity, action);
    }
}
