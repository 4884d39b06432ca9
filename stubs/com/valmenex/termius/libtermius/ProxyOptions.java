package com.valmenex.termius.libtermius;

/**
 * Replacement for the SSH core (see SshClient): the proxy a connection goes through. Its type is
 * 1 for http, 2 for socks4 and 3 for socks5.
 */
public class ProxyOptions {

    String host;
    int port;
    String username;
    String password;
    int type;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setType(int type) {
        this.type = type;
    }
}
