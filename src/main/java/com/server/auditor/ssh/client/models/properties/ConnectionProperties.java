package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Settings one kind of connection has: its port and the snippet typed in once it connects. Its
 * sessions show their terminal.
 */
public abstract class ConnectionProperties {

    private Integer port;
    private SnippetItem startupSnippet;

    protected ConnectionProperties() {
    }

    protected ConnectionProperties(ConnectionProperties other) {
        port = other.port;
        startupSnippet = other.startupSnippet;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public SnippetItem getStartupSnippet() {
        return startupSnippet;
    }

    public void setStartupSnippet(SnippetItem startupSnippet) {
        this.startupSnippet = startupSnippet;
    }

    public boolean isNeedShowTerminal() {
        return true;
    }

    public abstract ConnectionProperties copy();
}
