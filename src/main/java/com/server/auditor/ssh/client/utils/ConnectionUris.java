package com.server.auditor.ssh.client.utils;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import timber.log.Timber;

public class ConnectionUris {

    /**
     * Builds an {@code ssh://} uri.
     *
     * @param username user name to use, may be {@code null}.
     * @param host     host name to connect to.
     * @param port     optional port number, can be {@code null}.
     * @return a URI or {@code null} in case uri can't be built.
     */
    @Nullable
    public static URI createSshUri(String username, String host, Integer port) {
        return buildUri("ssh", host, username, port, TerminalConnectionManager.DEFAULT_SSH_PORT);
    }

    /**
     * Builds a {@code telnet://} uri.
     *
     * @param host     host name to connect to.
     * @param username user name to use, may be {@code null}.
     * @param port     optional port number, can be {@code null}.
     * @return a URI or {@code null} in case uri can't be built.
     */
    @Nullable
    public static URI createTelnetUri(String host, String username, Integer port) {
        return buildUri("telnet", host, username, port, TerminalConnectionManager.DEFAULT_TELNET_PORT);
    }

    /**
     * Builds a {@code mosh://} uri.
     *
     * @param host     host name to connect to.
     * @param username user name to use, may be {@code null}.
     * @param port     optional port number, can be {@code null}.
     * @return a URI or {@code null} in case uri can't be built.
     */
    @Nullable
    public static URI createMoshUri(String host, String username, Integer port) {
        return buildUri("mosh", host, username, port, TerminalConnectionManager.DEFAULT_SSH_PORT);
    }

    /**
     * Returns null when the host is empty or the URI can't be built. A null or zero port means the
     * scheme's default port.
     */
    private static URI buildUri(String scheme, String host, String username, Integer port, int defaultPort) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }

        // Zero counts as "no port", so a telnet call with port 0 yields port 23, not an explicit
        // ":0".
        if (port == null || port == 0) {
            port = defaultPort;
        }

        try {
            String userInfo = null;
            if (!TextUtils.isEmpty(username)) {
                // Falls back to the raw user name if encoding is not available.
                userInfo = username;
                try {
                    // Form-style encoding turns "@" into "%40" and a space into "+", so a user
                    // name containing "@" can't split the authority.
                    userInfo = URLEncoder.encode(username, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }

            final URI uri = new URI(scheme, userInfo, host, port, null, null, null);
            // The constructor can succeed yet leave getHost() null when the authority isn't a
            // valid server-based one, such as a host name with an underscore. That case is treated
            // as a failure too.
            if (TextUtils.isEmpty(uri.getHost())) {
                Timber.d("makeUri() called with: host = [%s], port = [%d]", host, port);
                Timber.e("uri.getHost() is empty!");
                return null;
            }
            return uri;
        } catch (URISyntaxException e) {
            Timber.d(e);
            return null;
        }
    }

    /**
     * A fixed user and port are used so that only the host decides the result.
     */
    public static boolean isValidHost(String host) {
        URI uri = createSshUri("root", host, TerminalConnectionManager.DEFAULT_SSH_PORT);

        return uri != null && !TextUtils.isEmpty(uri.getHost());
    }

    public static boolean isValidUri(URI sshUri) {
        return isValidHost(sshUri.getHost()) && isSchemeSupported(sshUri.getScheme());
    }

    public static boolean isSchemeSupported(String scheme) {
        URI uri = buildUri(scheme, "localhost", null, TerminalConnectionManager.DEFAULT_SSH_PORT,
                TerminalConnectionManager.DEFAULT_SSH_PORT);
        return uri != null && !TextUtils.isEmpty(uri.getHost());
    }

}
