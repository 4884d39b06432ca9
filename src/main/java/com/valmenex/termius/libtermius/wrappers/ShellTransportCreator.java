/*
 * Gathers SSH options, agent options, PTY options, environment variables and two capability flags
 * through setters, then builds a new ShellSessionTransport from them on each create() call. Values
 * are read when create() runs, so the setters must come first; any left unset pass as null or
 * false. The charset comes from the inherited mCharset field.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.common.sessions.ShellSession;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.sessions.transports.remote.base.BaseTerminalConnectionFactory;

import java.net.URI;
import java.util.Map;

public class ShellTransportCreator extends BaseTerminalConnectionFactory<ShellSession> {

    private SshClient.IAgentOptions mAgentOptions;
    private PtyOptions mPtyOptions;
    private SshOptions mSshOptions;
    private Map<String, String> mEnvVariables;
    private boolean mIsCanGetOsType;
    private boolean mIsCanParseHistory;

    public ShellTransportCreator(URI uri, Authentication identity) {
        super(uri, identity);
    }

    /**
     * Each call returns a new transport built from the same stored option objects; the environment
     * map and charset are set after construction.
     */
    @Override
    public ShellSessionTransport create() {
        ShellSessionTransport sessionTransport = new ShellSessionTransport(this.mSshOptions,
                this.mAgentOptions, this.mPtyOptions, this.mIsCanGetOsType, this.mIsCanParseHistory);
        sessionTransport.setEnvVariables(this.mEnvVariables);
        sessionTransport.setCharset(this.mCharset);
        return sessionTransport;
    }

    public void setAgentOptions(SshClient.IAgentOptions agentOptions) {
        this.mAgentOptions = agentOptions;
    }

    public void setCanGetOsType(boolean canGetOsType) {
        this.mIsCanGetOsType = canGetOsType;
    }

    public void setCanParseHistory(boolean canParseHistory) {
        this.mIsCanParseHistory = canParseHistory;
    }

    public void setEnvVariables(Map<String, String> envVariables) {
        this.mEnvVariables = envVariables;
    }

    public void setPtyOptions(PtyOptions ptyOptions) {
        this.mPtyOptions = ptyOptions;
    }

    public void setSshOptions(SshOptions sshOptions) {
        this.mSshOptions = sshOptions;
    }
}
