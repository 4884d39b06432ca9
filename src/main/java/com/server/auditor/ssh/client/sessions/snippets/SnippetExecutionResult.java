package com.server.auditor.ssh.client.sessions.snippets;

/**
 * The exit code of the snippet a session ran at start; null until it is known.
 */
public class SnippetExecutionResult {

    private int sessionId;
    private Integer exitCode;

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public Integer getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }
}
