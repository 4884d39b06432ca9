package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

/**
 * A key of the terminal's extra keyboard.
 */
public final class KeyTextView {

    /**
     * Stored by ordinal, so new states go at the end.
     */
    public enum AutocompleteState {
        Released, Pressed
    }

    private KeyTextView() {
    }
}
