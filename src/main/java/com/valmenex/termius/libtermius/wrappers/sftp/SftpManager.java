/*
 * Carries out the browsing commands of BaseSftpManager, such as list, cd, mkdir, rm, rename, chmod
 * and size, on a file system session's transport. Each command is queued as a Work on one worker
 * thread and runs while holding the session's lock. Results and IOException messages come back to
 * the main thread, where shared state such as mCurrentPath and the history is updated. Commands
 * that change files queue a listing after the change.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import android.os.Handler;
import android.os.Looper;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.BaseSftpManager;
import com.server.auditor.ssh.client.sftp.SizeCalcListener;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.transport.filesystem.FileSystemTransport;
import com.valmenex.terminal.transport.filesystem.items.FileSystemItem;
import com.valmenex.terminal.transport.filesystem.sorting.SortType;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Browses a file system session. The work runs in order on a thread of its own; its results
 * reach the action listener on the main thread, each change followed by a new listing.
 */
public class SftpManager extends BaseSftpManager {

    /**
     * The body of a queued command. Any IOException it throws becomes an onFailed call on the main
     * thread.
     */
    private interface Work {
        void run() throws IOException;
    }

    /**
     * With a single thread, commands run in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final FileSystemSession session;
    private final long id;
    private final Connection connection;
    private final TerminalSession terminalSession;

    public SftpManager(FileSystemSession session, long id, Connection connection) {
        this(session, id, connection, null);
    }

    public SftpManager(FileSystemSession session, long id, Connection connection, TerminalSession terminalSession) {
        this.session = session;
        this.id = id;
        this.connection = connection;
        this.terminalSession = terminalSession;
        mSortType = SortType.Name;
    }

    private FileSystemTransport files() {
        return session.getFileSystem();
    }

    private void run(Work work) {
        worker.execute(() -> {
            // Managers can share a session, whose channel takes one request at a time.
            try {
                synchronized (session) {
                    work.run();
                }
            } catch (IOException e) {
                main.post(() -> mOnSftpSessionActionListener.onFailed(e.getMessage()));
            }
        });
    }

    /**
     * Resolves a name against the current folder and keeps absolute names as they are. For
     * example, with "/home/u", "docs" gives "/home/u/docs"; with "/" it gives "/docs".
     */
    private String child(String name) {
        return name.startsWith("/") ? name : (mCurrentPath.endsWith("/") ? mCurrentPath : mCurrentPath + "/") + name;
    }

    /**
     * Types the path into the terminal session, where there is one.
     */
    @Override
    public boolean putPath(String path, TerminalSession session) {
        // Without a terminal session the path goes nowhere and false is returned.
        if (session == null) {
            return false;
        }
        session.write(path);
        return true;
    }

    @Override
    public void ls() {
        ls(mSortType);
    }

    @Override
    public void ls(SortType sortType) {
        mSortType = sortType;
        run(() -> {
            List<FileSystemItem> items = files().list(mCurrentPath);
            // The list returned by the transport is sorted in place with the chosen order.
            Collections.sort(items, sortType.comparator());
            main.post(() -> mOnSftpSessionActionListener.onListed(items));
        });
    }

    @Override
    public void cd(String path) {
        changeTo(path, true);
    }

    @Override
    protected void cdWithoutHistory(String path) {
        changeTo(path, false);
    }

    private void changeTo(String path, boolean record) {
        run(() -> {
            String real = files().realPath(child(path));
            // A null real path counts as a failed cd and is reported through onFailed.
            if (real == null) {
                throw new IOException(path + " is no folder");
            }
            main.post(() -> {
                if (record) {
                    // Forward entries are cut before the new path is added. For example, with
                    // history [/a,/b,/c] and index 0, cd /d leaves [/a,/d] at index 1.
                    while (mHistoryPaths.size() > mIdxHistory + 1) {
                        mHistoryPaths.remove(mHistoryPaths.size() - 1);
                    }
                    mHistoryPaths.add(real);
                    mIdxHistory = mHistoryPaths.size() - 1;
                }
                mCurrentPath = real;
                mOnSftpSessionActionListener.onPathChanged(real);
                // The listing is queued only after mCurrentPath holds the new folder.
                ls();
            });
        });
    }

    @Override
    public void requestHomePath() {
        run(() -> {
            String home = files().getHomePath();
            // The cd runs through cd(), so the home folder is recorded in history.
            main.post(() -> cd(home));
        });
    }

    @Override
    public void mkDir(String folderName) {
        changeAndList(() -> files().mkdir(child(folderName)));
    }

    @Override
    public void rm(FileSystemItem file) {
        rm(Collections.singletonList(file));
    }

    @Override
    public void rm(List<FileSystemItem> files) {
        changeAndList(() -> {
            for (FileSystemItem file : files) {
                files().remove(file);
            }
        });
    }

    @Override
    public void rename(String oldName, String newName) {
        changeAndList(() -> files().rename(child(oldName), child(newName)));
    }

    @Override
    public void changeMode(String path, int mode) {
        changeAndList(() -> files().chmod(child(path), mode));
    }

    /**
     * Both go on the same queue, so the listing follows the change, even when the change failed.
     */
    private void changeAndList(Work change) {
        run(change);
        ls();
    }

    @Override
    public void calculateSizeChosen(String currentDir, List<FileSystemItem> selected, SizeCalcListener listener) {
        run(() -> {
            long size = size(selected);
            main.post(() -> listener.onSizeCalculated(size));
        });
    }

    private long size(List<FileSystemItem> items) throws IOException {
        long size = 0;
        for (FileSystemItem item : items) {
            // A folder adds up the sizes of its contents, listed recursively, instead of its own
            // entry size.
            size += item.isDirectory() ? size(files().list(item.getPath())) : item.getSize();
        }
        return size;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void getRealCurrentPath() {
        run(() -> {
            String real = files().realPath(mCurrentPath);
            main.post(() -> mOnSftpSessionActionListener.onPathChanged(real));
        });
    }

    @Override
    public void getChannelPath() {
        getRealCurrentPath();
    }

    @Override
    public Connection getSshConnection() {
        return connection;
    }

    @Override
    public TerminalSession getTerminalSession() {
        return terminalSession;
    }
}
