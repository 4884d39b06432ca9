/*
 * Retrofit declarations for account endpoints under api/v1. Each one returns a Call with a raw
 * JsonObject, so callers parse responses themselves, and each path is resolved against the base
 * URL that RetrofitHelper sets.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The account server's REST API.
 */
public interface SyncRestInterface {

    @GET("api/v1/account/check-username")
    Call<JsonObject> checkUserName(@Query("email") String email);

    @POST("api/v1/account/register")
    Call<JsonObject> registration(@Body JsonObject user);

    /**
     * isDesktopIcon goes into the query string as desktop_icon=true or desktop_icon=false.
     */
    @POST("api/v1/account/register-trial")
    Call<JsonObject> registrationForTrial(@Body JsonObject user, @Query("desktop_icon") boolean isDesktopIcon);

    @POST("api/v1/account/login")
    Call<JsonObject> login(@Body JsonObject credentials);

    @POST("api/v1/account/subscription")
    Call<JsonObject> updateSubscription(@Body JsonObject purchase);

    /**
     * The only method that takes a typed body; SASettings is serialised with RetrofitHelper's
     * Expose filter.
     */
    @PUT("api/v1/account/settings")
    Call<JsonObject> putSettings(@Body SASettings settings);

    /**
     * A POST whose only input is the email query parameter; no body is sent.
     */
    @POST("api/v1/teams/instructions")
    Call<JsonObject> requestTeamCreationInstructions(@Query("email") String email);
}
