package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Settings one kind of connection has: its port, the snippet typed in once it connects, and
 * whether the terminal is shown or the session stays in the background.
 */
public abstract class ConnectionProperties {

    private Integer port;
    private SnippetItem startupSnippet;
    private boolean needShowTerminal = true;

    protected ConnectionProperties() {
    }

    protected ConnectionProperties(ConnectionProperties other) {
        port = other.port;
        startupSnippet = other.startupSnippet;
        needShowTerminal = other.needShowTerminal;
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
        return needShowTerminal;
    }

    public void setNeedShowTerminal(boolean needShowTerminal) {
        this.needShowTerminal = needShowTerminal;
    }

    public abstract ConnectionProperties copy();
}
