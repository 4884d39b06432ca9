package com.valmenex.terminal.transport.filesystem.items;

/**
 * Replacement for the terminal library (see SessionHandle): a file or folder as a file system
 * lists it.
 */
public class FileSystemItem {

    private final String name;
    private final String path;
    private final boolean directory;
    private final long size;
    private final long modified;
    private final int permissions;

    public FileSystemItem(String name, String path, boolean directory, long size, long modified, int permissions) {
        this.name = name;
        this.path = path;
        this.directory = directory;
        this.size = size;
        this.modified = modified;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }

    public long getModified() {
        return modified;
    }

    public int getPermissions() {
        return permissions;
    }
}
