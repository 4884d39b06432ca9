package com.server.auditor.ssh.client.models.proxy;

public enum ProxyType {
    http, socks4, socks
}
