/*
 * Opens an interactive shell on an ssh server inside a pseudo-terminal and hands out that shell's
 * streams. connect() builds the client from the ssh options, opens the shell channel with the pty,
 * environment and agent settings, and only then starts the channel. disconnect() closes the
 * channel before the client and skips whichever was never made.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.jcraft.jsch.ChannelShell;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.terminal.transport.common.sessions.ShellSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A shell on an ssh server, in a pseudo-terminal. The OS type and history flags ask for nothing
 * more of the shell here.
 */
public class ShellSessionTransport implements ShellSession {

    private final SshOptions sshOptions;
    private final SshClient.IAgentOptions agentOptions;
    private final PtyOptions ptyOptions;
    /**
     * Stays null unless set before connect(); it is passed to openShell as it stands.
     */
    private Map<String, String> envVariables;
    private SshClient client;
    private ChannelShell channel;
    private InputStream input;
    private OutputStream output;

    public ShellSessionTransport(SshOptions sshOptions, SshClient.IAgentOptions agentOptions, PtyOptions ptyOptions,
                                 boolean canGetOsType, boolean canParseHistory) {
        this.sshOptions = sshOptions;
        this.agentOptions = agentOptions;
        this.ptyOptions = ptyOptions;
    }

    public void setEnvVariables(Map<String, String> envVariables) {
        this.envVariables = envVariables;
    }

    /**
     * The shell's output is read as UTF-8 whatever the charset.
     */
    public void setCharset(String charset) {
    }

    @Override
    public void connect() throws Exception {
        client = sshOptions.createClient();
        client.connect();
        // The shell needs a connected client, so this must follow client.connect().
        channel = client.openShell(ptyOptions, envVariables, agentOptions);
        // The streams are taken before channel.connect so they are in place when the shell starts
        // sending; until connect() runs, both getters return null.
        input = channel.getInputStream();
        output = channel.getOutputStream();
        // Waits at most 15000 ms for the channel to open.
        channel.connect(15000);
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return output;
    }

    @Override
    public void disconnect() {
        if (channel != null) {
            channel.disconnect();
        }
        if (client != null) {
            client.disconnect();
        }
    }
}
