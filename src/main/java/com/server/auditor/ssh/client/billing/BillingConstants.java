package com.server.auditor.ssh.client.billing;

public final class BillingConstants {

    /**
     * The subscription a registration names when no purchase is stored.
     */
    public static final String DEFAULT_SKU = "premium_monthly";

    private BillingConstants() {
    }
}
