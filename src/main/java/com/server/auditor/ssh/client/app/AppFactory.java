/*
 * Builds the shared preferences and every database adapter once, over a single writable SQLite
 * connection, and serves them through getters so other code never builds its own storage objects.
 * TermiusApplication.onCreate calls init after the preferences migration. AppInstance and
 * TermiusStorage read preferences through getInstance, so they work only after init has run.
 * Adapters that resolve links into other tables receive the adapters they need at construction,
 * and that fixes the order in which the constructor builds them.
 */
package com.server.auditor.ssh.client.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.RuleDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.UserApi;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;

/**
 * Hands out the app's preferences and the adapters over its one database. The application
 * creates it at start.
 */
public final class AppFactory {

    /**
     * Null until init runs; each later call to init replaces it with a new set of adapters over a
     * newly opened database.
     */
    private static AppFactory sInstance;

    private final SharedPreferences preferences;
    private final DbAdapterAbstract<GroupDBModel> groupDBAdapter;
    private final HostsDBAdapter hostDBAdapter;
    private final IdentityDBAdapter identityDBAdapter;
    private final SshKeyDBAdapter sshKeyDBAdapter;
    private final SnippetDBAdapter snippetDBAdapter;
    private final RuleDBAdapter ruleDBAdapter;
    private final KnownHostsDBAdapter knownHostsDBAdapter;
    private final ChainHostsDBAdapter chainHostsDBAdapter;
    private final LastConnectionDBAdapter lastConnectionDBAdapter;
    private final SshKeyApiAdapter sshKeyApiAdapter;
    private final UserApi userApi;

    private AppFactory(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Every adapter below shares this one connection. On first use, getWritableDatabase
        // creates the file and its tables through DatabaseHelper.onCreate.
        SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
        // DbAdapterAbstract is abstract and its constructor is protected, so the empty braces are
        // needed to make an anonymous subclass; the groups table needs no queries of its own.
        groupDBAdapter = new DbAdapterAbstract<GroupDBModel>(database, "groups", GroupDBModel::new) {
        };
        identityDBAdapter = new IdentityDBAdapter(database);
        // Must come after identityDBAdapter and groupDBAdapter, because building a Host resolves
        // identities and groups through them.
        hostDBAdapter = new HostsDBAdapter(database, identityDBAdapter, groupDBAdapter);
        sshKeyDBAdapter = new SshKeyDBAdapter(database);
        snippetDBAdapter = new SnippetDBAdapter(database);
        ruleDBAdapter = new RuleDBAdapter(database);
        knownHostsDBAdapter = new KnownHostsDBAdapter(database);
        // Built after hostDBAdapter, because chain entries are turned into hosts through it.
        chainHostsDBAdapter = new ChainHostsDBAdapter(database, hostDBAdapter);
        lastConnectionDBAdapter = new LastConnectionDBAdapter(database);
        // Takes the SSH key adapter, so it has to be created after that adapter.
        sshKeyApiAdapter = new SshKeyApiAdapter(sshKeyDBAdapter);
        userApi = new UserApi(context);
    }

    /**
     * Package-private, so only code in this package, such as TermiusApplication, can create the
     * factory.
     */
    static void init(Context context) {
        sInstance = new AppFactory(context);
    }

    /**
     * Returns null if called before init.
     */
    public static AppFactory getInstance() {
        return sInstance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public DbAdapterAbstract<GroupDBModel> getGroupDBAdapter() {
        return groupDBAdapter;
    }

    public HostsDBAdapter getHostDBAdapter() {
        return hostDBAdapter;
    }

    public IdentityDBAdapter getIdentityDBAdapter() {
        return identityDBAdapter;
    }

    public SshKeyDBAdapter getSshKeyDBAdapter() {
        return sshKeyDBAdapter;
    }

    public SnippetDBAdapter getSnippetDBAdapter() {
        return snippetDBAdapter;
    }

    public RuleDBAdapter getRuleDBAdapter() {
        return ruleDBAdapter;
    }

    public KnownHostsDBAdapter getKnownHostsDBAdapter() {
        return knownHostsDBAdapter;
    }

    public ChainHostsDBAdapter getChainHostsDBAdapter() {
        return chainHostsDBAdapter;
    }

    public LastConnectionDBAdapter getLastConnectionDBAdapter() {
        return lastConnectionDBAdapter;
    }

    public SshKeyApiAdapter getSshKeyApiAdapter() {
        return sshKeyApiAdapter;
    }

    public UserApi getUserApi() {
        return userApi;
    }
}
