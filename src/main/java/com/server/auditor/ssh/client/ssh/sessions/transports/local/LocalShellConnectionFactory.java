/*
 * Creates local shell transports for a configured shell path and argument. Each createTransport
 * call builds a LocalTransport with an initial-command writer. Unless the path is a custom shell,
 * that writer sends a cd to external storage and a clear as soon as the shell starts. A shell
 * counts as custom when its path matches neither the sh path resource nor the bundled bash binary.
 */
package com.server.auditor.ssh.client.ssh.sessions.transports.local;

import android.content.Context;
import android.os.Environment;

import com.valmenex.terminal.transport.common.sessions.ShellSession;
import com.valmenex.terminal.transport.common.sessions.Transport;
import com.valmenex.terminal.transport.common.types.TransportType;
import com.valmenex.terminal.transport.local.LocalTransport;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.ssh.sessions.common.base.SessionTransportCreator;
import com.server.auditor.ssh.client.utils.shell.ShellUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class LocalShellConnectionFactory implements SessionTransportCreator {
    private String mShellPath;
    private String mShellArgument;

    public LocalShellConnectionFactory(String shellPath, String shellArgument) {
        this.mShellPath = shellPath;
        this.mShellArgument = shellArgument;
    }

    @Override
    public Transport create() {
        return createTransport();
    }

    private boolean isCustomShell(String shellPath) {
        // A null path counts as a built-in shell, so the initial cd still runs.
        if (shellPath == null) {
            return false;
        }
        final Context context = TermiusApplication.getTermiusAppContext();
        String shShell = context.getString(R.string.path_local_sh_hint);
        String bashShell = ShellUtils.getBinaryPath(context, "bash_bin");

        // A path that matches neither known path is treated as custom and gets no initial
        // commands.
        return !shellPath.equals(shShell) && !shellPath.equals(bashShell);

    }

    public ShellSession createTransport() {
        ArrayList<String> args = new ArrayList<>();
        boolean isCustomShell = isCustomShell(mShellPath);
        InitialDirectoryWriter initialDirectoryWriter = new InitialDirectoryWriter();
        initialDirectoryWriter.setSkipInitialCd(isCustomShell);
        // The args list is empty, and the shell argument is passed as its own parameter.
        return new LocalTransport(TransportType.Local,
                mShellPath, new String[]{""}, args, mShellArgument, initialDirectoryWriter);
    }

    // Unless a custom shell is used, changes to external storage and clears the screen.
    private static class InitialDirectoryWriter implements LocalTransport.InitialCommandWriter {
        private boolean skipInitialCd = false;

        private void setSkipInitialCd(boolean skipInitialCd) {
            this.skipInitialCd = skipInitialCd;
        }

        @Override
        public void writeInitialCommands(FileOutputStream os) {
            if (!skipInitialCd) {
                String clearAndCd = String.format("cd %s\n clear\n",
                        Environment.getExternalStorageDirectory().getAbsolutePath());
                // A write failure is swallowed, and the shell then starts in its default directory
                // without clearing.
                try {
                    os.write(clearAndCd.getBytes());
                    os.flush();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
