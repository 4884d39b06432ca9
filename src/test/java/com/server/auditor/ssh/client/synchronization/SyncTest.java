/*
 * Exercises the sync layer against the writable database that DatabaseHelper opens before each
 * test. It covers the proxy and history API adapters that write, update and delete rows, the
 * converters that build the JSON sent when a password changes, and the bulk items for identities,
 * known hosts, rules and port knocking. Payloads are serialized through a Gson that keeps only
 * @Expose fields, so the expected strings show exactly which fields are sent. Bulk items are also
 * written to a Parcel and read back, and the cv helper is reused by the other test classes.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.AppTestRunner;
import com.server.auditor.ssh.client.app.ApiKey;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.database.adapters.LastConnectionCacheDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.models.*;
import com.server.auditor.ssh.client.synchronization.api.adapters.ChangePasswordConverters;
import com.server.auditor.ssh.client.synchronization.api.adapters.HistoryApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.ProxyApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.function.Function;

import static org.junit.Assert.*;

@RunWith(AppTestRunner.class)
public class SyncTest {

    /**
     * Reopened by setUp before each test, so each test works on the database DatabaseHelper opens
     * at that moment.
     */
    private SQLiteDatabase db;
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Takes alternating key and value arguments and puts each value with the overload for its
     * runtime type. For example, cv("port", 1080, "id_on_server", 5L) stores an Integer port and a
     * Long server id. Any other type goes through the String cast, so a null value is stored as a
     * null entry and a Double fails the cast. An odd number of arguments throws on the last key.
     */
    public static ContentValues cv(Object... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Long) values.put((String) keysAndValues[i], (Long) value);
            else if (value instanceof Integer) values.put((String) keysAndValues[i], (Integer) value);
            else if (value instanceof Boolean) values.put((String) keysAndValues[i], (Boolean) value);
            else values.put((String) keysAndValues[i], (String) value);
        }
        return values;
    }

    @Before
    public void setUp() {
        // Each test gets a helper built from the application context that the test runner sets up.
        db = new DatabaseHelper(TermiusApplication.getTermiusAppContext()).getWritableDatabase();
    }

    /**
     * Serializes any exposed model to a JsonObject, so a test can compare its whole string or
     * single fields. A result that is not a JSON object throws here.
     */
    private JsonObject json(Object item) {
        return gson.toJsonTree(item).getAsJsonObject();
    }

    @Test
    public void proxyAdapterPostsPutsAndDeletes() {
        ProxyDBAdapter dbAdapter = new ProxyDBAdapter(db);
        ProxyApiAdapter adapter = new ProxyApiAdapter(dbAdapter);

        // This proxy carries server id 5, so its later deletion must keep the row rather than
        // remove it.
        ProxyDBModel known = new ProxyDBModel(cv("type", "socks", "host", "p", "port", 1080, "id_on_server", 5L));
        // The returned local row id is also expected to be written into the model.
        long knownId = adapter.postItem(known);
        assertEquals(knownId, known.getIdInDatabase());
        // The edit goes into the values the model hands out, and the assertion on "q" below relies
        // on it reaching the model that putItem stores.
        known.toContentValues().put("host", "q");
        // putItem returns the number of rows it updated, one here.
        assertEquals(1, adapter.putItem(known));
        assertEquals("q", dbAdapter.getItemByLocalId(knownId).getHost());

        // Only the local id: the stored row's server id (5) decides, so the row is marked.
        adapter.deleteItem(new ProxyDBModel(cv("_id", knownId)));
        // A deletion of a server-known row leaves it with status 2, and the not-deleted list no
        // longer returns it.
        assertEquals(Integer.valueOf(2), dbAdapter.getItemByLocalId(knownId).toContentValues().getAsInteger("status"));
        assertTrue(dbAdapter.getItemListWhichNotDeleted().isEmpty());

        // This proxy has no server id, so deleting it with id_on_server -1 removes the row, and
        // the lookup then gives null.
        ProxyDBModel local = new ProxyDBModel(cv("type", "http", "host", "h", "port", 3128));
        long localId = adapter.postItem(local);
        adapter.deleteItem(new ProxyDBModel(cv("_id", localId, "id_on_server", -1L)));
        assertNull(dbAdapter.getItemByLocalId(localId));

        // The bulk form sends host as hostname and identity_id as identity. Columns that were
        // never set, such as the server id, are absent from the JSON.
        JsonObject bulk = json(new ProxyApiAdapter.ProxyToApiConverter().toApiModel(
                new ProxyDBModel(cv("type", "socks4", "host", "x", "port", 1, "identity_id", 3L, "updated_at", "u"))));
        assertEquals("{\"type\":\"socks4\",\"hostname\":\"x\",\"port\":1,\"identity\":3,\"updated_at\":\"u\"}",
                bulk.toString());
    }

    @Test
    public void historyAdapter() {
        LastConnectionDBAdapter history = new LastConnectionDBAdapter(db);
        LastConnectionCacheDBAdapter cache = new LastConnectionCacheDBAdapter(db);
        // The adapter reads both the history table and the cache table. Which of them it lists
        // depends on whether an API key is stored.
        HistoryApiAdapter adapter = new HistoryApiAdapter(cache, history);
        long first = history.add(new LastConnectionDbModel(cv("created_at", "2024-03-05 07:08:09", "startup_command", "ls")));
        // Only the second history row has a server id (9), which decides whether its deletion
        // removes it or marks it.
        long second = history.add(new LastConnectionDbModel(cv("created_at", "2024-03-05 07:08:10", "id_on_server", 9L)));
        cache.add(new LastConnectionDbModel(cv("created_at", "2024-03-05 07:08:09")));

        // While signed out, the two history rows are listed and the cache row is not.
        assertEquals(2, adapter.getItemListWhichNotDeleted().size());
        adapter.deleteItemByLocalId(first);
        adapter.deleteItemByLocalId(second);
        // An unknown local id is passed through the same call with no error and no visible effect.
        adapter.deleteItemByLocalId(12345);
        // The first row had no server id, so it is gone, while the second stays as a marked row
        // that is no longer listed.
        assertNull(history.getItemByLocalId(first));
        assertEquals(1, history.getItemList(null).size());
        assertTrue(adapter.getItemListWhichNotDeleted().isEmpty());

        // Signed in, the cache is the history; a deletion leaves a marked row for the server.
        TermiusStorage.setApiKey(new ApiKey("me@example.com", "k"));
        long cached = cache.add(new LastConnectionDbModel(cv("created_at", "2024-03-05 07:08:11", "id_on_server", 10L)));
        // The two listed rows are now both cache rows: the one added earlier and the new one with
        // server id 10.
        assertEquals(2, adapter.getItemListWhichNotDeleted().size());
        adapter.deleteItemByLocalId(cached);
        assertEquals(1, adapter.getItemListWhichNotDeleted().size());
        // The marked rows sit in the history table, so it now holds rows with status 2 for both
        // server ids 9 and 10.
        assertEquals("[9, 10]", history.getItemList("status = ?", 2).stream().map(LastConnectionDbModel::getIdOnServer)
                .collect(java.util.stream.Collectors.toList()).toString());

        // The converter sends _id as local_id and rewrites created_at with a 'T' in place of the
        // space between date and time.
        JsonObject api = json(new HistoryApiAdapter.LastConnectionToApiConverter().toApiModel(
                new LastConnectionDbModel(cv("_id", 4L, "created_at", "2024-03-05 07:08:09", "startup_command", "ls"))));
        assertEquals("{\"local_id\":4,\"created_at\":\"2024-03-05T07:08:09\",\"startup_command\":\"ls\"}", api.toString());

        // deleteAllItems empties both tables, including marked rows that the not-deleted list
        // hides.
        adapter.deleteAllItems();
        assertTrue(history.getItemList(null).isEmpty());
        assertTrue(cache.getItemList(null).isEmpty());
    }

    @Test
    public void changePasswordConverters() {
        // One map holds every column that any converter reads, so each model below is built from
        // the same values with server id 7.
        ContentValues remote = cv("id_on_server", 7L, "title", "t", "expression", "e", "username", "u",
                "password", "p", "address", "a", "os_name", "linux", "close_after_run", true, "label", "l",
                "private_key", "k", "passphrase", "pp", "hostname", "hn", "public_key", "pk", "type", "http",
                "host", "h", "port", 8080, "bound_address", "b", "ssh_config_id", 3L);
        // The copy keeps remote unchanged while local gets server id -1, the value used for items
        // the server has never seen.
        ContentValues local = new ContentValues(remote);
        local.put("id_on_server", -1L);

        // Groups and tags both send their title as label, plus the server id.
        assertEquals("{\"label\":\"t\",\"id\":7}", json(new ChangePasswordConverters.GroupConverter()
                .toApiModel(new GroupDBModel(remote))).toString());
        assertEquals("{\"label\":\"t\",\"id\":7}", json(new ChangePasswordConverters.TagConverter()
                .toApiModel(new TagDBModel(remote))).toString());
        // The host converter sends ssh_config_id as ssh_config and title as label.
        assertEquals("{\"address\":\"a\",\"label\":\"t\",\"os_name\":\"linux\",\"id\":7,\"ssh_config\":3}",
                json(new ChangePasswordConverters.HostConverter().toApiModel(new HostDBModel(remote))).toString());
        // With os_name null, the host payload still carries the key, as an empty string.
        remote.putNull("os_name");
        assertEquals("", json(new ChangePasswordConverters.HostConverter().toApiModel(new HostDBModel(remote)))
                .get("os_name").getAsString());
        assertEquals("{\"username\":\"u\",\"label\":\"t\",\"password\":\"p\",\"id\":7}", json(
                new ChangePasswordConverters.IdentityConverter().toApiModel(new IdentityDBModel(remote))).toString());
        assertEquals("{\"label\":\"t\",\"expression\":\"e\",\"id\":7}", json(new ChangePasswordConverters
                .PortKnockingConverter().toApiModel(new PortKnockingDBModel(remote))).toString());
        // The snippet's expression column is sent as script.
        assertEquals("{\"label\":\"t\",\"script\":\"e\",\"close_after_run\":true,\"id\":7}", json(
                new ChangePasswordConverters.SnippetConverter().toApiModel(new SnippetDBModel(remote))).toString());
        // Rules take label from the label column, not from title, and send host as hostname.
        assertEquals("{\"bound_address\":\"b\",\"hostname\":\"h\",\"label\":\"l\",\"id\":7}", json(
                new ChangePasswordConverters.RuleConverter().toApiModel(new RuleDBModel(remote))).toString());
        // With server id -1, each of these seven converters returns null, so no payload is built
        // for items unknown to the server.
        for (Object converter : new Object[]{new ChangePasswordConverters.GroupConverter(),
                new ChangePasswordConverters.TagConverter(), new ChangePasswordConverters.HostConverter(),
                new ChangePasswordConverters.IdentityConverter(), new ChangePasswordConverters.PortKnockingConverter(),
                new ChangePasswordConverters.SnippetConverter(), new ChangePasswordConverters.RuleConverter()}) {
            // The converter's class name is the failure message, so a failing case names itself.
            assertNull(converter.getClass().getSimpleName(), convert(converter, local));
        }
        // These three always build a payload, with the server id as it is.
        assertEquals("{\"hostname\":\"hn\",\"public_key\":\"pk\",\"id\":-1}", json(new ChangePasswordConverters
                .KnownHostConverter().toApiModel(new KnownHostsDBModel(local))).toString());
        assertEquals("{\"label\":\"l\",\"private_key\":\"k\",\"passphrase\":\"pp\",\"id\":-1}", json(
                new ChangePasswordConverters.SshKeyConverter().toApiModel(new SshKeyDBModel(local))).toString());
        assertEquals("{\"type\":\"http\",\"hostname\":\"h\",\"port\":8080,\"id\":-1}", json(
                new ChangePasswordConverters.ProxyConverter().toApiModel(new ProxyDBModel(local))).toString());
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object converter, ContentValues values) {
        String name = converter.getClass().getSimpleName().replace("Converter", "");
        Function<ContentValues, Object> model = v -> {
            switch (name) {
                case "Group": return new GroupDBModel(v);
                case "Tag": return new TagDBModel(v);
                case "Host": return new HostDBModel(v);
                case "Identity": return new IdentityDBModel(v);
                case "PortKnocking": return new PortKnockingDBModel(v);
                case "Snippet": return new SnippetDBModel(v);
                default: return new RuleDBModel(v);
            }
        };
        return ((com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapterAbstract.ConverterToApi<Object, Object>)
                converter).toApiModel(model.apply(values));
    }

    /**
     * Writes the item into a pooled Parcel and rewinds to position 0 before the creator reads.
     * Without the rewind, reading would start past the written data. The parcel is recycled once
     * the copy is built.
     */
    private static <T extends Parcelable> T roundTrip(T item, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void bulkPayloads() {
        // Rows with server ids 42 and 8 are stored first. The items below send 42 and 8 as plain
        // numbers, and 43 and 99, which have no such rows, as path strings.
        long keyRow = db.insert("ssh_key", null, cv("label", "k", "id_on_server", 42L));
        long hostRow = db.insert("hosts", null, cv("address", "a", "id_on_server", 8L));

        IdentityDBModel withKnownKey = new IdentityDBModel(cv("_id", 3L, "id_on_server", 30L, "username", "u",
                "title", "t", "password", "p", "ssh_key_id", 42L, "updated_at", "d", "is_visible", true));
        // The local bulk form sends _id as local_id, title as label, and the key as a number, and
        // it leaves out the server id 30.
        JsonObject local = json(IdentityBulkLocal.BULK_CREATOR.createItem(withKnownKey));
        assertEquals("{\"local_id\":3,\"is_visible\":true,\"ssh_key\":42,\"updated_at\":\"d\",\"username\":\"u\","
                + "\"label\":\"t\",\"password\":\"p\"}", local.toString());
        IdentityDBModel withUnknownKey = new IdentityDBModel(cv("_id", 4L, "id_on_server", 31L, "username", "v",
                "ssh_key_id", 43L, "is_visible", false));
        // The remote form carries the server id 31 as id and refers to key 43 by path, as the next
        // assertion shows.
        IdentityBulkRemote remote = (IdentityBulkRemote) IdentityBulkRemote.BULK_CREATOR.createItem(withUnknownKey);
        assertEquals("sshkeycrypt_set/43", json(remote).get("ssh_key").getAsString());
        assertEquals(31, json(remote).get("id").getAsInt());
        // Only id, ssh_key and username are compared after the parcel round trip. The remaining
        // fields are not checked here.
        JsonObject remoteCopy = json(roundTrip(remote, IdentityBulkRemote.CREATOR));
        for (String key : new String[]{"id", "ssh_key", "username"}) {
            assertEquals(json(remote).get(key), remoteCopy.get(key));
        }
        IdentityBulkLocal localItem = (IdentityBulkLocal) IdentityBulkLocal.BULK_CREATOR.createItem(withKnownKey);
        // The local item must survive the round trip with every exposed field equal.
        assertEquals(local, json(roundTrip(localItem, IdentityBulkLocal.CREATOR)));

        KnownHostBulkRemote knownHost = (KnownHostBulkRemote) KnownHostBulkRemote.BULK_CREATOR.createItem(
                new KnownHostsDBModel(cv("id_on_server", 6L, "hostname", "h", "public_key", "ssh-ed25519 AAA",
                        "updated_at", "d")));
        assertEquals("{\"id\":6,\"hostname\":\"h\",\"public_key\":\"ssh-ed25519 AAA\",\"updated_at\":\"d\"}",
                json(knownHost).toString());
        assertEquals(json(knownHost), json(roundTrip(knownHost, KnownHostBulkRemote.CREATOR)));

        // Rules send type as pf_type, host_id as host and the host text as hostname.
        RuleBulkRemote rule = (RuleBulkRemote) RuleBulkRemote.BULK_CREATOR.createItem(new RuleDBModel(cv(
                "id_on_server", 2L, "type", "L", "bound_address", "127.0.0.1", "local_port", 8080, "host", "web",
                "remote_port", 80, "host_id", 8L, "label", "web")));
        assertEquals("{\"id\":2,\"pf_type\":\"L\",\"bound_address\":\"127.0.0.1\",\"local_port\":8080,"
                + "\"remote_port\":80,\"hostname\":\"web\",\"host\":8,\"label\":\"web\"}", json(rule).toString());
        assertEquals(json(rule), json(roundTrip(rule, RuleBulkRemote.CREATOR)));

        // The arguments are the expression, label, host id and updated_at, as the JSON below
        // shows. The three items differ only in their host.
        PortKnockingBulk knownHostKnock = new PortKnockingBulk("7000:TCP", "k", 8L, "d");
        PortKnockingBulk unknownHostKnock = new PortKnockingBulk("7000:TCP", "k", 99L, "d");
        PortKnockingBulk noHostKnock = new PortKnockingBulk("7000:TCP", "k", null, "d");
        // getHost yields the number for host 8 and the path "host_set/99" for host 99.
        assertEquals(8L, knownHostKnock.getHost());
        assertEquals("host_set/99", unknownHostKnock.getHost());
        assertEquals("{\"host\":\"host_set/99\",\"updated_at\":\"d\",\"expression\":\"7000:TCP\",\"label\":\"k\"}",
                json(unknownHostKnock).toString());
        // All three items, including the one with a null host, must read back from a Parcel with
        // the same JSON.
        for (PortKnockingBulk knock : new PortKnockingBulk[]{knownHostKnock, unknownHostKnock, noHostKnock}) {
            assertEquals(json(knock), json(roundTrip(knock, PortKnockingBulk.CREATOR)));
        }
        // SQLite's insert returns -1 on failure, so this confirms that the rows the bulk items
        // resolved against were really stored.
        assertTrue(keyRow > 0 && hostRow > 0);
    }
}
