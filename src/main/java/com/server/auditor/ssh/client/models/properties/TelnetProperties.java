/*
 * Telnet connection settings, adding nothing to the base ones; copy duplicates them through the
 * base copy constructor.
 */
package com.server.auditor.ssh.client.models.properties;

public class TelnetProperties extends ConnectionProperties {

    public TelnetProperties() {
    }

    private TelnetProperties(TelnetProperties other) {
        super(other);
    }

    @Override
    public TelnetProperties copy() {
        return new TelnetProperties(this);
    }
}
