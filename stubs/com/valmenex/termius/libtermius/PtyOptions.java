package com.valmenex.termius.libtermius;

/**
 * Replacement for the SSH core, which is not served here (see SshClient): the pseudo-terminal a
 * shell gets.
 */
public class PtyOptions {

    final String terminalType;
    final int columns;
    final int rows;

    public PtyOptions(String terminalType, int columns, int rows) {
        this.terminalType = terminalType;
        this.columns = columns;
        this.rows = rows;
    }
}
