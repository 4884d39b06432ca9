/*
 * Runs a single remote command over its own ssh connection and reports the session's life to a
 * SessionConnectionCallback. createExecSession builds the options under a fresh exec session id,
 * wires the state listener to the callback and starts the connect. The inner session opens the ssh
 * client in open, then in afterConnect runs the command, stores its text output and exit status in
 * the ExecCommand and disconnects; close drops the client.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.jcraft.jsch.ChannelExec;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sessions.SessionConnectionCallback;
import com.server.auditor.ssh.client.ssh.keepalive.KeepAliveSettings;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.terminal.sessions.base.state.listeners.SessionStateListener;
import com.valmenex.terminal.sessions.common.base.SessionHandle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs one command on an ssh host: the callback hears of the connect, then, once the command
 * ended and its result is in the ExecCommand, of the disconnect.
 */
public final class ExecSessionHelper {

    public void createExecSession(Connection connection, ExecCommand command, SessionConnectionCallback callback,
                                  KeepAliveSettings keepAliveSettings) {
        int id = SessionManager.getInstance().allocateNextExecSessionId();
        SshOptions options = new SshOptions(connection, null, null, id, false, false);
        options.setKeepAliveInterval(keepAliveSettings.getKeepAliveInterval());
        ExecSession session = new ExecSession(options, command);
        session.setOnSessionStateChangedListener(new SessionStateListener() {
            @Override
            public void onConnect() {
                callback.onSessionConnected(session);
            }

            @Override
            public void onDisconnect() {
                callback.onSessionDisconnected(session);
            }

            @Override
            public void onFailed(Exception e) {
                // A failed connect reports the allocated id rather than the session object.
                callback.onSessionConnectFailed(id);
            }

            @Override
            public void onMetadataUpdate() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }
        });
        session.connect();
    }

    private static final class ExecSession extends SessionHandle {

        private final SshOptions options;
        private final ExecCommand command;
        private SshClient client;

        private ExecSession(SshOptions options, ExecCommand command) {
            this.options = options;
            this.command = command;
        }

        @Override
        protected void open() throws Exception {
            client = options.createClient();
            client.connect();
        }

        @Override
        protected void afterConnect() {
            try {
                ChannelExec exec = client.exec(command.getCommand());
                exec.setErrStream(System.err, true);
                // The stream is taken before the channel connects so that its output is captured
                // from the start.
                InputStream output = exec.getInputStream();
                // Waits up to 15000 ms for the channel to open.
                exec.connect(15000);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // Reads standard output until the remote side ends it; standard error goes to
                // System.err instead and is not part of the result.
                output.transferTo(text);
                // The exit status is only set once the channel is closed, so after the output ends
                // this polls every 10 ms.
                while (!exec.isClosed()) {
                    Thread.sleep(10);
                }
                command.setResult(text.toString(StandardCharsets.UTF_8), exec.getExitStatus());
            } catch (Exception e) {
                // On any failure no result is stored in the ExecCommand; the error only goes to
                // the session log.
                getSessionLogger().log("Command failed: " + e.getMessage());
            }
            // Runs on success and failure alike, so the session ends either way.
            disconnect();
        }

        @Override
        protected void close() {
            // client is still null if open failed before createClient returned.
            if (client != null) {
                client.disconnect();
            }
        }
    }
}
