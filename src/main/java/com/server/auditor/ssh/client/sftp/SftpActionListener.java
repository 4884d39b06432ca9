package com.server.auditor.ssh.client.sftp;

import com.valmenex.terminal.transport.filesystem.items.FileSystemItem;

import java.util.List;

/**
 * Hears, on the main thread, what a file browser's manager did.
 */
public interface SftpActionListener {
    void onPathChanged(String path);

    void onListed(List<FileSystemItem> items);

    void onFailed(String message);
}
