package com.valmenex.termius.libtermius.wrappers.sftp;

import com.valmenex.termius.libtermius.wrappers.TransportSession;
import com.valmenex.terminal.transport.filesystem.FileSystemTransport;

/**
 * A browsed file system: this device's, a server's over SFTP, or an S3 bucket.
 */
public class FileSystemSession extends TransportSession<FileSystemTransport> {

    public FileSystemSession(FileSystemTransport transport) {
        super(transport);
    }

    public FileSystemTransport getFileSystem() {
        return transport;
    }
}
