package com.server.auditor.ssh.client.models;

import java.util.List;

/**
 * The hosts an ssh host is reached through, first hop first.
 */
public class ChainingHost {

    private final List<Host> hostList;

    public ChainingHost(List<Host> hostList) {
        this.hostList = hostList;
    }

    public List<Host> getHostList() {
        return hostList;
    }
}
