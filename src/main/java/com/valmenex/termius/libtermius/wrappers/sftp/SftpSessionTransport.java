/*
 * Exposes a remote file system through an SFTP channel opened over an SSH client built from the
 * given options. connect must run first, since every other operation uses the channel it opens.
 * Each channel call goes through call, which turns the library's SftpException into IOException.
 * remove uses list to delete a directory tree child by child.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.terminal.transport.filesystem.FileSystemTransport;
import com.valmenex.terminal.transport.filesystem.items.FileSystemItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A server's files over an SFTP channel.
 */
public class SftpSessionTransport implements FileSystemTransport {

    private final SshOptions sshOptions;
    private SshClient client;
    private ChannelSftp sftp;

    public SftpSessionTransport(SshOptions sshOptions) {
        this.sshOptions = sshOptions;
    }

    /**
     * The order matters: the channel is opened only on a client that is already connected.
     */
    @Override
    public void connect() throws Exception {
        client = sshOptions.createClient();
        client.connect();
        sftp = client.openSftp();
    }

    @Override
    public void disconnect() {
        // The null check makes disconnect do nothing if connect never ran.
        if (client != null) {
            client.disconnect();
        }
    }

    /**
     * Lets lambdas throw the library's checked SftpException so that call can convert it in one
     * place.
     */
    private interface Call<T> {
        T run() throws SftpException;
    }

    private static <T> T call(Call<T> call) throws IOException {
        try {
            return call.run();
        } catch (SftpException e) {
            // Keeps the library's message and the original exception as the cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public String getHomePath() throws IOException {
        return call(sftp::getHome);
    }

    @Override
    public String realPath(String path) throws IOException {
        // Returns the resolved absolute path only for a directory and null for anything else; a
        // path that does not exist fails in stat and surfaces as IOException.
        return call(() -> sftp.stat(path).isDir() ? sftp.realpath(path) : null);
    }

    @Override
    public List<FileSystemItem> list(String path) throws IOException {
        List<FileSystemItem> items = new ArrayList<>();
        // ls returns a raw Vector whose elements are LsEntry objects.
        for (Object entry : call(() -> (Vector<?>) sftp.ls(path))) {
            ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) entry;
            SftpATTRS attrs = file.getAttrs();
            // Skips the self and parent entries that ls includes.
            if (!file.getFilename().equals(".") && !file.getFilename().equals("..")) {
                // Joins without doubling the slash, so "/" with "a" gives "/a" and "/home" with
                // "a" gives "/home/a". mtime is in seconds, so times 1000 gives milliseconds. The
                // mask keeps the permission, setuid, setgid and sticky bits, so mode 0100644
                // becomes 0644.
                items.add(new FileSystemItem(file.getFilename(), (path.endsWith("/") ? path : path + "/")
                        + file.getFilename(), attrs.isDir(), attrs.getSize(), attrs.getMTime() * 1000L,
                        attrs.getPermissions() & 07777));
            }
        }
        return items;
    }

    @Override
    public void mkdir(String path) throws IOException {
        call(() -> {
            sftp.mkdir(path);
            return null;
        });
    }

    @Override
    public void remove(FileSystemItem item) throws IOException {
        if (item.isDirectory()) {
            // Children are removed first, depth-first, so each directory is empty by the time
            // rmdir runs on it.
            for (FileSystemItem child : list(item.getPath())) {
                remove(child);
            }
        }
        call(() -> {
            if (item.isDirectory()) {
                sftp.rmdir(item.getPath());
            } else {
                sftp.rm(item.getPath());
            }
            return null;
        });
    }

    @Override
    public void rename(String from, String to) throws IOException {
        call(() -> {
            sftp.rename(from, to);
            return null;
        });
    }

    @Override
    public void chmod(String path, int mode) throws IOException {
        call(() -> {
            // The library takes the mode before the path, the reverse of this method's parameters.
            sftp.chmod(mode, path);
            return null;
        });
    }
}
