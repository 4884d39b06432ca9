package com.server.auditor.ssh.client.ssh.terminal.bottompanel.listeners;

/**
 * The terminal's bottom panel actions on a session's text.
 */
public interface BottomPanelActionListener {
    void paste();

    void copyText(int sessionId, CharSequence copiedText);

    void searchGoogle(int sessionId, String copiedText);

    void searchServerFault(int sessionId, String copiedText);
}
