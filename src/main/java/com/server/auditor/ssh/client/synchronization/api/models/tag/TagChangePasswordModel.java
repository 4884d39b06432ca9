/*
 * Copies a stored tag's title into a change-password item under "label", with the id the caller
 * supplies.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagDBModel;

/**
 * A tag's label, encrypted anew after a password change.
 */
public class TagChangePasswordModel {

    @Expose
    @SerializedName("label")
    private String mTitle;

    /**
     * A primitive int, so Gson always writes it and never omits it.
     */
    @Expose
    @SerializedName("id")
    private int mId;

    public TagChangePasswordModel(TagDBModel tag, int id) {
        mTitle = tag.getTitle();
        mId = id;
    }
}
