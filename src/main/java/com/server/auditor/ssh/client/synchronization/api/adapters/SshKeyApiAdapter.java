/*
 * Ties ssh keys to the shared sync adapter base, whose type arguments fix stored SshKeyDBModel
 * rows as input and SshKeyChangePasswordModel as output.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyChangePasswordModel;

/**
 * Sync adapter for ssh keys.
 */
public class SshKeyApiAdapter extends ApiAdapterAbstract<SshKeyDBModel, SshKeyChangePasswordModel> {

    public SshKeyApiAdapter(SshKeyDBAdapter sshKeyDBAdapter) {
        // Both are set in the constructor, so each instance holds its table and converter before
        // any other method runs.
        setDBAdapter(sshKeyDBAdapter);
        setToApiConverter(new ChangePasswordConverters.SshKeyConverter());
    }
}
