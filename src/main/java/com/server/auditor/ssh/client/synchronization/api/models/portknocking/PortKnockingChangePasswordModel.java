/*
 * Holds a knocking entry's label, sequence text and server id for a change-password upload, under
 * "label", "expression" and "id"; the arguments are stored unchanged.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A port knocking sequence, encrypted anew after a password change.
 */
public class PortKnockingChangePasswordModel {

    @Expose
    @SerializedName("label")
    private String mTitle;

    @Expose
    @SerializedName("expression")
    private String mExpression;

    /**
     * Boxed, so it may be null, and it is then omitted under Gson's defaults.
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    public PortKnockingChangePasswordModel(String title, String expression, Long id) {
        mTitle = title;
        mExpression = expression;
        mId = id;
    }
}
