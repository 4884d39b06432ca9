package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import h.a.a_2;

/**
 * Network service discovery needs API 16. Subclasses must supply onServiceFound. Every other
 * callback only passes a format string and its arguments to a_2.b and takes no other action.
 */
@TargetApi(16)
public abstract class NsdDiscoveryLogger implements NsdManager.DiscoveryListener {
    @Override
    public void onDiscoveryStarted(String serviceType) {
        a_2.b("onDiscoveryStarted() called with: serviceType = [%s]", serviceType);

    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        a_2.b("onDiscoveryStopped() called with: serviceType = [%s]", serviceType);

    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        a_2.b("onServiceLost() called with: serviceInfo = [%s]", serviceInfo);

    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        a_2.b("onStartDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);

    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        a_2.b("onStopDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);

    }
}
