/*
 * Stores the shell path of a session on this device; copy makes a new object with the same path,
 * port and startup snippet, the snippet object itself being shared.
 */
package com.server.auditor.ssh.client.models.properties;

/**
 * A shell on this device, started from the given path.
 */
public class LocalProperties extends ConnectionProperties {

    private final String shellPath;

    public LocalProperties(String shellPath) {
        this.shellPath = shellPath;
    }

    private LocalProperties(LocalProperties other) {
        super(other);
        shellPath = other.shellPath;
    }

    public String getShellPath() {
        return shellPath;
    }

    @Override
    public LocalProperties copy() {
        return new LocalProperties(this);
    }
}
