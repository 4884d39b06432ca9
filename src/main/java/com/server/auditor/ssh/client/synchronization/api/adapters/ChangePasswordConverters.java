/*
 * Groups converters that turn stored records of ten kinds into the payload models used when the
 * account password changes. Seven of them, for groups, tags, hosts, identities, port knocking,
 * snippets and rules, return null for any record whose server id is zero or negative. Records
 * never synced therefore yield no payload from those seven. The proxy, known host and SSH key
 * converters build a payload for every record and pass the stored server id unchecked.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import android.support.annotation.Nullable;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagChangePasswordModel;

public class ChangePasswordConverters {

    /**
     * Wraps the whole proxy record together with its server id; there is no id check, so an
     * unsynced proxy still yields a payload.
     */
    public static class ProxyConverter implements ApiAdapterAbstract.ConverterToApi<ProxyDBModel, ProxyChangePasswordModel> {

        @Override
        public ProxyChangePasswordModel toApiModel(ProxyDBModel proxyDBModel) {
            return new ProxyChangePasswordModel(proxyDBModel, proxyDBModel.getIdOnServer());
        }
    }

    /**
     * Sends only the title, so a group with server id 15 becomes a payload of its title and 15,
     * while a server id of 0 gives null.
     */
    public static class GroupConverter implements ApiAdapterAbstract.ConverterToApi<GroupDBModel, GroupChangePasswordModel> {

        @Override
        @Nullable
        public GroupChangePasswordModel toApiModel(GroupDBModel model) {
            if (model.getIdOnServer() <= 0) {
                return null;
            } else {
                return new GroupChangePasswordModel(model.getTitle(), model.getIdOnServer());
            }
        }
    }

    /**
     * Tests the inverse condition, id greater than zero, and narrows the id to int for the payload
     * constructor.
     */
    public static class TagConverter implements ApiAdapterAbstract.ConverterToApi<TagDBModel, TagChangePasswordModel> {

        @Nullable
        @Override
        public TagChangePasswordModel toApiModel(TagDBModel model) {
            return model.getIdOnServer() > 0 ? new TagChangePasswordModel(model, (int) model.getIdOnServer()) : null;
        }
    }

    /**
     * Narrows the server id to int and builds the payload whatever that id is, with no check.
     */
    public static class KnownHostConverter implements ApiAdapterAbstract.ConverterToApi<KnownHostsDBModel, KnownHostChangePasswordModel> {

        @Override
        public KnownHostChangePasswordModel toApiModel(KnownHostsDBModel model) {
            return new KnownHostChangePasswordModel(model, (int) model.getIdOnServer());
        }
    }

    /**
     * Copies the address, the title, the OS type in its string form, the icon, the server id, the
     * interaction date, the backspace type and the linked SSH config id.
     */
    public static class HostConverter implements ApiAdapterAbstract.ConverterToApi<HostDBModel, HostChangePasswordModel> {

        @Nullable
        @Override
        public HostChangePasswordModel toApiModel(HostDBModel model) {
            return model.getIdOnServer() <= 0 ? null :
                    new HostChangePasswordModel(model.getAddress(),
                            model.getTitle(),
                            model.getOsModelType().toString(),
                            model.getIcon(),
                            model.getIdOnServer(),
                            model.getInteractionDate(),
                            model.getBackspaceType(),
                            model.getSshConfigId());
        }
    }

    /**
     * Carries the username, title and password together with the server id, so this payload
     * includes the stored password.
     */
    public static class IdentityConverter implements ApiAdapterAbstract.ConverterToApi<IdentityDBModel, IdentityChangePasswordModel> {

        @Nullable
        @Override
        public IdentityChangePasswordModel toApiModel(IdentityDBModel model) {
            return model.getIdOnServer() <= 0 ? null : new IdentityChangePasswordModel(model.getUsername(),
                    model.getTitle(), model.getPassword(), model.getIdOnServer());
        }
    }

    /**
     * Carries the title and the knocking expression plus the server id.
     */
    public static class PortKnockingConverter implements ApiAdapterAbstract.ConverterToApi<PortKnockingDBModel,
            PortKnockingChangePasswordModel> {
        @Nullable
        @Override
        public PortKnockingChangePasswordModel toApiModel(PortKnockingDBModel model) {
            return model.getIdOnServer() <= 0 ? null : new PortKnockingChangePasswordModel(model.getTitle(),
                    model.getExpression(), model.getIdOnServer());
        }
    }

    /**
     * Like ProxyConverter, passes the whole record and its server id without checking the id.
     */
    public static class SshKeyConverter implements ApiAdapterAbstract.ConverterToApi<SshKeyDBModel, SshKeyChangePasswordModel> {

        @Override
        public SshKeyChangePasswordModel toApiModel(SshKeyDBModel sshKeyDBModel) {
            return new SshKeyChangePasswordModel(sshKeyDBModel, sshKeyDBModel.getIdOnServer());
        }
    }

    /**
     * Adds the close-after-run default to the title and the expression.
     */
    public static class SnippetConverter implements ApiAdapterAbstract.ConverterToApi<SnippetDBModel,
            SnippetChangePasswordModel> {

        @Nullable
        @Override
        public SnippetChangePasswordModel toApiModel(SnippetDBModel model) {
            return model.getIdOnServer() <= 0 ? null : new SnippetChangePasswordModel(model.getTitle(),
                    model.getExpression(), model.getCloseAfterRunDefault(), model.getIdOnServer());
        }
    }

    /**
     * Passes the whole rule record, behind the same server id check as the others.
     */
    public static class RuleConverter implements ApiAdapterAbstract.ConverterToApi<RuleDBModel, RuleChangePasswordModel> {

        @Nullable
        @Override
        public RuleChangePasswordModel toApiModel(RuleDBModel model) {
            return model.getIdOnServer() <= 0 ? null : new RuleChangePasswordModel(model, model.getIdOnServer());
        }
    }
}
