package com.valmenex.terminal.listeners;

/**
 * Replacement for the terminal library (see SessionHandle): hears the text a session's shell
 * prints, as it arrives, escape sequences removed.
 */
public interface TerminalOutputListener {
    void onOutput(String text);
}
