/*
 * Builds and starts an Apache MINA SSHD server in one static call and returns it already running.
 */
package com.valmenex.termius.libtermius.wrappers;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.AcceptAllPublickeyAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.IOException;
import java.util.List;

/**
 * An SSH server on 127.0.0.1 for the tests: user "user" with password "pass" or any key, a shell,
 * commands, SFTP and forwarding.
 */
public final class SshTestServer {

    private SshTestServer() {
    }

    public static SshServer start() throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, and the real port can be read from the server
        // after start.
        server.setPort(0);
        // The host key is generated rather than loaded, so no key file has to be prepared.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // With the constants on the left, a null user or password is refused rather than throwing.
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "pass".equals(password));
        server.setPublickeyAuthenticator(AcceptAllPublickeyAuthenticator.INSTANCE);
        server.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
        // Interactive shells and single commands both run as local processes on the machine
        // running the tests.
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();
        return server;
    }
}
