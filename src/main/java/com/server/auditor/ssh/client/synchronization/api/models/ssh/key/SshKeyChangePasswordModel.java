/*
 * Copies a stored key's label, private key and passphrase into a change-password item, with the
 * server id supplied separately; SshKeyApiAdapter names this class as its output type.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * A key and its passphrase, encrypted anew after a password change.
 */
public class SshKeyChangePasswordModel {

    @Expose
    @SerializedName("label")
    private String mLabel;

    @Expose
    @SerializedName("private_key")
    private String mPrivateKey;

    @Expose
    @SerializedName("passphrase")
    private String mPassphrase;

    @Expose
    @SerializedName("id")
    private Long mId;

    /**
     * The values are read once here, so later changes to sshKey's fields do not reach this item.
     */
    public SshKeyChangePasswordModel(SshKeyDBModel sshKey, Long id) {
        mLabel = sshKey.getLabel();
        mPrivateKey = sshKey.getPrivateKey();
        mPassphrase = sshKey.getPassphrase();
        mId = id;
    }
}
