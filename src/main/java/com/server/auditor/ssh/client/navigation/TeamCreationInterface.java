package com.server.auditor.ssh.client.navigation;

/**
 * What the team creation form asks of its screen.
 */
public interface TeamCreationInterface {
    void sendInvite(String email);
}
