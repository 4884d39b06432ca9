/*
 * Copies a stored rule's bound address, host name and label into a change-password item with a
 * server id; the rule's type and ports are not part of this payload.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

/**
 * A forwarding rule's addresses, encrypted anew after a password change.
 */
public class RuleChangePasswordModel {

    @Expose
    @SerializedName("bound_address")
    private String mBoundAddress;

    @Expose
    @SerializedName("hostname")
    private String mHost;

    @Expose
    @SerializedName("label")
    private String mLabel;

    @Expose
    @SerializedName("id")
    private Long mId;

    /**
     * The id is passed separately from the rule, so the caller decides which id the server sees.
     */
    public RuleChangePasswordModel(RuleDBModel rule, Long id) {
        mBoundAddress = rule.getBoundAddress();
        mHost = rule.getHost();
        mLabel = rule.getLabel();
        mId = id;
    }
}
