package com.server.auditor.ssh.client.models;

/**
 * A script to type into a session. An executed one is sent with a newline, so the shell runs it.
 */
public class SnippetItem {

    private final String script;
    private final Long id;
    private boolean execute = true;

    public SnippetItem(String script, Long id) {
        this.script = script;
        this.id = id;
    }

    public String getScript() {
        return script;
    }

    public boolean isExecute() {
        return execute;
    }

    public void setExecute(boolean execute) {
        this.execute = execute;
    }
}
