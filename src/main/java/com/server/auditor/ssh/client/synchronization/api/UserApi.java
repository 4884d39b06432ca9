/*
 * Each public method builds its request body, then hands send a Callable that makes the Retrofit
 * call. send queues the work on one background thread. There it executes the call, flattens the
 * JSON answer into Bundle extras, whether that answer is a success body or a parsed error body,
 * and copies "available" and "message" under fixed keys. It then broadcasts an Intent carrying the
 * action and the code. Callers learn results only by listening for these local broadcasts.
 */
package com.server.auditor.ssh.client.synchronization.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The account requests. Each runs off the main thread; its result is broadcast locally under the
 * request's action with the HTTP code (0 when the server was not reached) and the answer's fields
 * as extras.
 */
public class UserApi {

    public static final String ACTION_CHECK_USERNAME = "action_check_username";
    public static final String ACTION_REGISTRATION = "action_registration";
    public static final String ACTION_REGISTRATION_FOR_TRIAL = "action_registration_for_trial";
    public static final String ACTION_LOGIN = "action_login";
    public static final String ACTION_UPDATE_SUBSCRIPTION = "action_update_subscription";
    /**
     * Extra that holds the HTTP code, or 0 when no response was received.
     */
    public static final String RESULT_CODE = "bundle_result_code";

    private final Context context;
    /**
     * A single thread, so requests run one at a time in the order they were made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Volatile because it is set on the caller's thread and read on the executor's thread.
     */
    private volatile String password;

    public UserApi(Context context) {
        // Keeps the application context, so this object outlives no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The password the sign-in form was submitted with; a registration creates the account with
     * it.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * "bundle_result" is true while no account has the email.
     */
    public void checkUserName(String email) {
        send(ACTION_CHECK_USERNAME, () -> RetrofitHelper.getRegularSyncRestInterface().checkUserName(email));
    }

    public void registration(User user) {
        // withPassword runs inside the queued work, so it reads the password current when the
        // request runs, not when this method was called.
        send(ACTION_REGISTRATION, () -> RetrofitHelper.getRegularSyncRestInterface().registration(withPassword(user)));
    }

    public void registrationForTrial(User user, boolean isDesktopIcon) {
        send(ACTION_REGISTRATION_FOR_TRIAL, () -> RetrofitHelper.getRegularSyncRestInterface()
                .registrationForTrial(withPassword(user), isDesktopIcon));
    }

    public void login(String email, String password) {
        // The credentials are built on the caller's thread, so later changes to the arguments have
        // no effect.
        JsonObject credentials = new JsonObject();
        credentials.addProperty("username", email);
        credentials.addProperty("password", password);
        send(ACTION_LOGIN, () -> RetrofitHelper.getRegularSyncRestInterface().login(credentials));
    }

    public void updateSubscription(Context context, String purchaseToken, String subscriptionSku) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("purchase_token", purchaseToken);
        purchase.addProperty("sku", subscriptionSku);
        // Uses the context passed in here, not the stored one, to get the package name.
        purchase.addProperty("package_name", context.getPackageName());
        send(ACTION_UPDATE_SUBSCRIPTION, () -> RetrofitHelper.getRegularSyncRestInterface().updateSubscription(purchase));
    }

    /**
     * Makes the device's settings the new account's.
     */
    public void putSettingsFirstly(SASettings settings) {
        // Its action is a bare string, not one of the public constants, so listeners must use the
        // same literal.
        send("action_put_settings", () -> RetrofitHelper.getRegularSyncRestInterface().putSettings(settings));
    }

    private JsonObject withPassword(User user) {
        JsonObject body = gson.toJsonTree(user).getAsJsonObject();
        // Replaces any "password" field already in the serialized user.
        body.addProperty("password", password);
        return body;
    }

    private void send(String action, Callable<Call<JsonObject>> request) {
        executor.execute(() -> {
            Bundle extras = new Bundle();
            // Stays 0 if the call throws before a response arrives.
            int code = 0;
            try {
                Response<JsonObject> response = request.call().execute();
                code = response.code();
                // A failed response's error body is parsed too, so server error fields reach the
                // listener just as success fields do.
                JsonObject answer = response.isSuccessful() ? response.body()
                        : JsonParser.parseString(response.errorBody().string()).getAsJsonObject();
                for (Map.Entry<String, JsonElement> field : answer.entrySet()) {
                    // Booleans are kept as booleans and other primitives become strings, so
                    // numbers arrive as text; objects, arrays and nulls are skipped.
                    if (field.getValue().isJsonPrimitive() && field.getValue().getAsJsonPrimitive().isBoolean()) {
                        extras.putBoolean(field.getKey(), field.getValue().getAsBoolean());
                    } else if (field.getValue().isJsonPrimitive()) {
                        extras.putString(field.getKey(), field.getValue().getAsString());
                    }
                }
                if (answer.has("available")) {
                    // Repeated under fixed keys, so a listener need not know the server's field
                    // names. For example, an error body of {"available":false,"message":"taken"}
                    // gives bundle_result false and bundle_result_message "taken".
                    extras.putBoolean("bundle_result", answer.get("available").getAsBoolean());
                }
                if (answer.has("message")) {
                    extras.putString("bundle_result_message", answer.get("message").getAsString());
                }
            } catch (Exception e) {
                // Any failure, including parsing, ends up here. Extras added before it stay, and a
                // null message becomes the string "null".
                extras.putString("bundle_result_message", String.valueOf(e.getMessage()));
            }
            // Sent in every case, success or failure, so a listener always hears back once per
            // request.
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(action).putExtras(extras).putExtra(RESULT_CODE, code));
        });
    }
}
