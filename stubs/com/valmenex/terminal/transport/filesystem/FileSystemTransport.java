package com.valmenex.terminal.transport.filesystem;

import com.valmenex.terminal.transport.common.sessions.Transport;
import com.valmenex.terminal.transport.filesystem.items.FileSystemItem;

import java.io.IOException;
import java.util.List;

/**
 * Replacement for the terminal library (see SessionHandle): a file system a session browses.
 * Paths are absolute, "/" separated.
 */
public interface FileSystemTransport extends Transport {

    String getHomePath() throws IOException;

    /**
     * The canonical path of a folder; fails for one that does not exist.
     */
    String realPath(String path) throws IOException;

    List<FileSystemItem> list(String path) throws IOException;

    void mkdir(String path) throws IOException;

    /**
     * A folder goes with all it holds.
     */
    void remove(FileSystemItem item) throws IOException;

    void rename(String from, String to) throws IOException;

    void chmod(String path, int mode) throws IOException;
}
