/*
 * Base for remote transport factories. It holds the target URI, the authentication and optional
 * SSH options, plus a charset, chaining host and proxy that are set after construction. Subclasses
 * implement create() and read these protected fields directly.
 */
package com.server.auditor.ssh.client.ssh.sessions.transports.remote.base;

import com.valmenex.terminal.transport.common.sessions.Transport;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.ssh.sessions.common.base.SessionTransportCreator;

import java.net.URI;

public abstract class BaseTerminalConnectionFactory<T extends Transport> implements SessionTransportCreator<T> {

    protected URI mUri;
    protected SshOptions mSshOptions;
    protected Authentication mAuth;
    protected String mCharset;
    protected ChainingHost mChainingHost;
    protected Proxy mProxy;

    /**
     * Leaves mSshOptions null; the three-argument constructor supplies options.
     */
    protected BaseTerminalConnectionFactory(URI uri, Authentication auth) {
        this.mUri = uri;
        this.mAuth = auth;
    }

    protected BaseTerminalConnectionFactory(URI uri, Authentication auth, SshOptions options) {
        this.mUri = uri;
        this.mAuth = auth;
        this.mSshOptions = options;
    }

    @Override
    public abstract T create();

    public String getCharset() {
        return mCharset;
    }

    public void setChainingHost(ChainingHost chainingHost) {
        this.mChainingHost = chainingHost;
    }

    public void setCharset(String charset) {
        this.mCharset = charset;
    }

    public void setProxy(Proxy proxy) {
        this.mProxy = proxy;
    }
}
