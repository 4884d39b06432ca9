/*
 * Implements the file system transport over java.io.File for the device's local storage. Paths are
 * plain local paths. File calls that report failure by returning false or null are turned into
 * IOExceptions.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;

import com.valmenex.terminal.transport.filesystem.FileSystemTransport;
import com.valmenex.terminal.transport.filesystem.items.FileSystemItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This device's own files, from the external storage on.
 */
public class LocalFileSystemSessionTransport implements FileSystemTransport {

    /**
     * Nothing to open or close for local files.
     */
    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public String getHomePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    public String realPath(String path) throws IOException {
        File folder = new File(path);
        // Only directories resolve, to their canonical path with links and dot segments resolved;
        // files and missing paths give null.
        return folder.isDirectory() ? folder.getCanonicalPath() : null;
    }

    @Override
    public List<FileSystemItem> list(String path) throws IOException {
        File[] files = new File(path).listFiles();
        // listFiles gives null when the path is not a directory or cannot be read.
        if (files == null) {
            throw new IOException("Can not list " + path);
        }
        List<FileSystemItem> items = new ArrayList<>();
        for (File file : files) {
            // The mode holds only owner bits, set by whether the app can read, write or run the
            // file; e.g. readable and writable gives 0600.
            items.add(new FileSystemItem(file.getName(), file.getPath(), file.isDirectory(), file.length(),
                    file.lastModified(), (file.canRead() ? 0400 : 0) | (file.canWrite() ? 0200 : 0)
                    | (file.canExecute() ? 0100 : 0)));
        }
        return items;
    }

    @Override
    public void mkdir(String path) throws IOException {
        // Makes only the last folder, so a missing parent or an existing path fails.
        if (!new File(path).mkdir()) {
            throw new IOException("Can not make " + path);
        }
    }

    @Override
    public void remove(FileSystemItem item) throws IOException {
        if (item.isDirectory()) {
            // Goes depth first, because File.delete fails on a directory that still has entries.
            for (FileSystemItem child : list(item.getPath())) {
                remove(child);
            }
        }
        if (!new File(item.getPath()).delete()) {
            throw new IOException("Can not remove " + item.getPath());
        }
    }

    @Override
    public void rename(String from, String to) throws IOException {
        // renameTo signals failure only by returning false, so that is turned into an exception.
        if (!new File(from).renameTo(new File(to))) {
            throw new IOException("Can not rename " + from);
        }
    }

    @Override
    public void chmod(String path, int mode) throws IOException {
        try {
            // errno failures are rethrown as IOException with the errno message.
            Os.chmod(path, mode);
        } catch (ErrnoException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
