package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import timber.log.Timber;

/**
 * Network service discovery needs API 16. Subclasses must supply onServiceFound. Every other
 * callback only passes a format string and its arguments to Timber.d and takes no other action.
 */
@TargetApi(16)
public abstract class NsdDiscoveryLogger implements NsdManager.DiscoveryListener {
    @Override
    public void onDiscoveryStarted(String serviceType) {
        Timber.d("onDiscoveryStarted() called with: serviceType = [%s]", serviceType);

    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        Timber.d("onDiscoveryStopped() called with: serviceType = [%s]", serviceType);

    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        Timber.d("onServiceLost() called with: serviceInfo = [%s]", serviceInfo);

    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Timber.d("onStartDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);

    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Timber.d("onStopDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);

    }
}
