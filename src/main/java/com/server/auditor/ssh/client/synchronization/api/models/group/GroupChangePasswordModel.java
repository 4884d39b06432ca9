/*
 * Carries one group's label and server id as JSON "label" and "id"; both values are stored as
 * passed, so any encryption must happen before construction.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A group's title, encrypted anew after a password change.
 */
public class GroupChangePasswordModel {

    @Expose
    @SerializedName("label")
    private String mTitle;

    @Expose
    @SerializedName("id")
    private Long mId;

    public GroupChangePasswordModel(String title, Long id) {
        mTitle = title;
        mId = id;
    }
}
