package com.server.auditor.ssh.client.portknocking;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Knocks a host's ports in order, off the calling thread, then tells the callback. The knocks
 * are a tenth of a second apart, so they arrive in the order sent.
 */
public class PortKnocker {

    public interface Callback {
        /**
         * Whether every knock could be sent.
         */
        void onKnockFinished(boolean sent);
    }

    private final String host;

    public PortKnocker(String host) {
        this.host = host;
    }

    public void knock(Callback callback, KnockPort... ports) {
        new Thread(() -> {
            boolean sent = true;
            try {
                InetAddress address = InetAddress.getByName(host);
                for (KnockPort port : ports) {
                    port.knock(address);
                    Thread.sleep(100);
                }
            } catch (IOException e) {
                sent = false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                sent = false;
            }
            if (callback != null) {
                callback.onKnockFinished(sent);
            }
        }, "port-knocking").start();
    }
}
