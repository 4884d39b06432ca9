/*
 * Keeps the current path, listeners, sort order and a back/forward path history for a file
 * browser, and leaves the file operations (listing, deleting, renaming, mode changes and size
 * totals) to subclasses. Back and forward navigation move mIdxHistory along mHistoryPaths and pass
 * the chosen path to cdWithoutHistory. Adding entries to the history is left to subclasses. The S3
 * hooks at the end are inert defaults for subclasses to override.
 */
package com.server.auditor.ssh.client.sftp;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.transport.filesystem.items.FileSystemItem;
import com.valmenex.terminal.transport.filesystem.sorting.SortType;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for file-browser managers. mHistoryPaths holds visited paths and mIdxHistory points at the
 * entry currently shown.
 */
public abstract class BaseSftpManager {

    public String mCurrentPath;
    protected SftpActionListener mOnSftpSessionActionListener;
    protected SizeCalcListener mOnSftpCalcSizeListener;
    protected SortType mSortType;
    protected final List<String> mHistoryPaths = new ArrayList<>();
    protected int mIdxHistory = 0;

    /**
     * Convenience form that passes a null session to the abstract overload.
     */
    public boolean putPath(String path) {
        return putPath(path, null);
    }

    public abstract boolean putPath(String path, TerminalSession session);

    public abstract void rm(FileSystemItem file);

    public abstract void rm(List<FileSystemItem> files);

    public abstract void ls();

    public abstract void ls(SortType sortType);

    /**
     * Expects hasBackwardHistory to be true. The upper clamp handles a history that shrank: with 3
     * paths and index 5, the index steps to 4 and is then clamped to 2.
     */
    public void cdBackward() {
        mIdxHistory--;
        // keep the index inside the recorded history
        if (mIdxHistory >= mHistoryPaths.size()) {
            mIdxHistory = mHistoryPaths.size() - 1;
        }
        // Uses cdWithoutHistory rather than cd, so moving through the history does not itself
        // change mHistoryPaths.
        cdWithoutHistory(mHistoryPaths.get(mIdxHistory));
    }

    /**
     * Does no bounds check, so callers rely on hasForwardHistory; otherwise get throws for an
     * index past the end.
     */
    public void cdForward() {
        mIdxHistory++;
        cdWithoutHistory(mHistoryPaths.get(mIdxHistory));
    }

    /**
     * True once at least one step back is possible, for example index 2 in a history of 3 paths.
     */
    public boolean hasBackwardHistory() {
        return mIdxHistory > 0 && mHistoryPaths.size() > 0;
    }

    /**
     * With an empty history, size minus one is -1, so index 0 reports no forward step. With 3
     * paths, only indexes 0 and 1 report one.
     */
    public boolean hasForwardHistory() {
        return mIdxHistory < (mHistoryPaths.size() - 1);
    }

    public abstract void cd(String path);

    protected abstract void cdWithoutHistory(String path);

    public void setSftpActionListener(SftpActionListener callback) {
        this.mOnSftpSessionActionListener = callback;
    }

    public abstract void mkDir(String folderName);

    public void setCurrentPath(String path) {
        mCurrentPath = path;
    }

    public abstract void changeMode(String path, int mode);

    public abstract void calculateSizeChosen(String currentDir, List<FileSystemItem> selectedFiles,
                                              SizeCalcListener sizeCalcListener);

    public abstract void rename(String oldName, String newName);

    public abstract long getId();

    public abstract void getRealCurrentPath();

    public abstract void getChannelPath();

    public abstract Connection getSshConnection();

    public abstract TerminalSession getTerminalSession();

    public void requestHomePath() {
    }

    /**
     * Defaults for non-S3 managers: legacy, not S3, and no bucket.
     */
    public boolean isLegacy() {
        return true;
    }

    public boolean isS3Manager() {
        return false;
    }

    public String getBucketName() {
        return null;
    }

    /**
     * Both storage-class calls do nothing here and never invoke the callback.
     */
    public void getStorageClass(String path, StorageClassCallback callback) {}

    public void changeStorageClass(String path, StorageClass storageClass, StorageClassCallback callback) {}

    /**
     * Result channel for the two storage-class calls, with one success method carrying the class
     * and one failure method.
     */
    public interface StorageClassCallback {
        void onStorageClass(StorageClass storageClass);

        void onFailure();
    }

}
