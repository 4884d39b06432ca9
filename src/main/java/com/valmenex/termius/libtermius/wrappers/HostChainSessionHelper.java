/*
 * Chains are built on a background thread and kept as their client lists under ids from 1 up,
 * guarded by this object's lock, until closeHostChainSession drops them.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.util.SparseArray;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Joins the hosts of a chain: the first is reached directly, each next one through a port that
 * the one before forwards from 127.0.0.1, and the request's own host through the last. The
 * request's listener gets the chain's id and the port that leads to its host.
 */
public final class HostChainSessionHelper {

    private final SparseArray<List<SshClient>> chains = new SparseArray<>();
    private int lastId;

    public void createHostChainSession(List<Host> hosts, LibTermiusInfoActivityController.InfoActivityRequest request) {
        SshOptions options = request.getSshOptions();
        // Connecting blocks, so the whole chain is built on a thread of its own named host-chain,
        // and results come back through the request's listener.
        new Thread(() -> {
            List<SshClient> clients = new ArrayList<>();
            try {
                String host = hosts.get(0).getHost();
                Integer port = hosts.get(0).getSafeSshProperties().getPort();
                // Runs one step past the list, and that last step only forwards to the request's
                // own connection. E.g. with hosts A and B and target T: step 0 connects A
                // directly, step 1 forwards a local port through A to B and connects B there, and
                // step 2 forwards a port through B to T, saves [A, B] and reports that port.
                for (int i = 0; i <= hosts.size(); i++) {
                    Connection next = i < hosts.size() ? hosts.get(i) : options.getConnection();
                    int nextPort = portOf(next);
                    if (i > 0) {
                        // Port 0 lets the local side pick a free port; forwardLocal returns the
                        // one it bound.
                        port = clients.get(i - 1).forwardLocal("127.0.0.1", 0, next.getHost(), nextPort);
                        host = "127.0.0.1";
                    }
                    if (i == hosts.size()) {
                        int id = add(clients);
                        options.getListener().onChainConnected(id, port);
                        return;
                    }
                    SshClient client = options.createClient(next, host, port);
                    client.connect();
                    clients.add(client);
                }
            } catch (Exception e) {
                // Any failure, including an empty host list failing at get(0), disconnects the
                // hops already made and reports the message.
                close(clients);
                options.onFailed(e.getMessage());
            }
        }, "host-chain").start();
    }

    private static int portOf(Connection connection) {
        Integer port = connection.getSafeSshProperties().getPort();
        // An unset or 0 port means the ssh default, 22.
        return port == null || port == 0 ? 22 : port;
    }

    /**
     * Ids start at 1 and are not reused while the helper lives.
     */
    private synchronized int add(List<SshClient> clients) {
        chains.put(++lastId, clients);
        return lastId;
    }

    public void closeHostChainSession(int id) {
        List<SshClient> clients;
        synchronized (this) {
            clients = chains.get(id);
            chains.remove(id);
        }
        // Disconnecting happens outside the lock; an unknown or already closed id does nothing.
        if (clients != null) {
            close(clients);
        }
    }

    private static void close(List<SshClient> clients) {
        // Reversing puts the later hops first, so each is closed before the client whose forward
        // carries it; the given list itself is reordered.
        Collections.reverse(clients);
        for (SshClient client : clients) {
            client.disconnect();
        }
    }
}
