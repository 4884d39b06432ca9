package com.server.auditor.ssh.client.ssh.terminal.callbacks;

/**
 * What the file browser in the terminal screen asks of it.
 */
public interface TerminalCommandListener {
    /**
     * Opens a terminal that runs the command on the host of the given panel (0 the session's, 1
     * the other).
     */
    void startSessionWithCommand(String command, int sourceTabId);

    void refreshPanels();

    void onPanelsRefreshed();
}
