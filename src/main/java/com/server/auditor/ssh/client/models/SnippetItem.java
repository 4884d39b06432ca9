package com.server.auditor.ssh.client.models;

/**
 * A script to type into a session. It is executed: sent with a newline, so the shell runs it.
 */
public class SnippetItem {

    private final String script;
    private final Long id;

    public SnippetItem(String script, Long id) {
        this.script = script;
        this.id = id;
    }

    public String getScript() {
        return script;
    }

    public boolean isExecute() {
        return true;
    }
}
