package com.server.auditor.ssh.client.app;

/**
 * The signed-in account: its user name and the key the account server handed out at log-in.
 */
public class ApiKey {

    public final String username;
    public final String key;

    public ApiKey(String username, String key) {
        this.username = username;
        this.key = key;
    }

    public String getUsername() {
        return username;
    }
}
