package com.valmenex.termius.libtermius.wrappers;

/**
 * A connection that carries one port-forwarding rule.
 */
public class PortForwardingSession extends TransportSession<PortForwardingSessionTransport> {

    public PortForwardingSession(PortForwardingSessionTransport transport) {
        super(transport);
    }
}
