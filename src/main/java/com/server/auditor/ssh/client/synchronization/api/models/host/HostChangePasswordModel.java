/*
 * Holds a host's fields for a change-password upload, keyed by server id. Every field is a boxed
 * or reference type, so under Gson's default settings a null value is left out of the JSON rather
 * than sent as null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A host's address and what goes with it, encrypted anew after a password change.
 */
public class HostChangePasswordModel {

    @Expose
    @SerializedName("address")
    private String mAddress;

    @Expose
    @SerializedName("label")
    private String mTitle;

    @Expose
    @SerializedName("os_name")
    private String mOsName;

    @Expose
    @SerializedName("icon")
    private String mIcon;

    @Expose
    @SerializedName("id")
    private Long mId;

    /**
     * The interaction date travels as text, not as a Date, and is passed through unchanged.
     */
    @Expose
    @SerializedName("interaction_date")
    private String mInteractionDate;

    @Expose
    @SerializedName("backspace_type")
    private Integer mBackspaceType;

    /**
     * Sent as the linked ssh config's id under "ssh_config", not as a nested object.
     */
    @Expose
    @SerializedName("ssh_config")
    private Long mSshConfigId;

    /**
     * Arguments are stored in the order given, and several adjacent ones are Strings, so callers
     * must keep this order.
     */
    public HostChangePasswordModel(String address, String title, String osName, String icon, Long id,
                                   String interactionDate, Integer backspaceType, Long sshConfigId) {
        mAddress = address;
        mTitle = title;
        mOsName = osName;
        mIcon = icon;
        mId = id;
        mInteractionDate = interactionDate;
        mBackspaceType = backspaceType;
        mSshConfigId = sshConfigId;
    }
}
