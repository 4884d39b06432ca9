/*
 * Builds SFTP transports from SSH options that are set on the factory after it is constructed; the
 * URI and authentication go only to the base class.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.sessions.transports.remote.base.BaseTerminalConnectionFactory;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.net.URI;

/**
 * Makes SFTP transports to the options' connection, through its proxy.
 */
public class SftpTransportCreator extends BaseTerminalConnectionFactory<SftpSessionTransport> {

    public SftpTransportCreator(URI uri, Authentication auth) {
        super(uri, auth);
    }

    public void setSshOptions(SshOptions sshOptions) {
        mSshOptions = sshOptions;
    }

    @Override
    public SftpSessionTransport create() {
        // Uses whatever options were set last, so setSshOptions must come before create.
        return new SftpSessionTransport(mSshOptions);
    }
}
