/*
 * Told how a file browser's connection attempt ends, or that it dropped.
 */
package com.server.auditor.ssh.client.sftp;

public interface SftpConnectionListener {
    void onConnected(BaseSftpManager manager);

    void onDisconnected();

    void onConnectionFailed(String message);
}
