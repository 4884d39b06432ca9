/*
 * Holds a snippet's label, script and close-after-run flag, together with its server id, for a
 * change-password upload.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A snippet's script, encrypted anew after a password change.
 */
public class SnippetChangePasswordModel {

    @Expose
    @SerializedName("label")
    private String mTitle;

    /**
     * mExpression is sent as "script", not as "expression".
     */
    @Expose
    @SerializedName("script")
    private String mExpression;

    /**
     * A boxed Boolean, so an unset flag can stay null and is then omitted under Gson's default
     * settings.
     */
    @Expose
    @SerializedName("close_after_run")
    private Boolean mCloseAfterRun;

    @Expose
    @SerializedName("id")
    private Long mId;

    public SnippetChangePasswordModel(String title, String expression, Boolean closeAfterRun, Long id) {
        mTitle = title;
        mExpression = expression;
        mCloseAfterRun = closeAfterRun;
        mId = id;
    }
}
