/*
 * Builds a fresh Retrofit client for SyncRestInterface on each call. The base URL is read from
 * preferences at that moment, an OkHttp interceptor adds an Authorization header from the stored
 * key, and Gson sends only fields marked with Expose.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import com.google.gson.GsonBuilder;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.ApiKey;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the account server's API at the address the "api_base_url" setting gives; requests
 * carry the signed-in account's key.
 */
public final class RetrofitHelper {

    public static final String BASE_URL_SETTING = "api_base_url";

    private RetrofitHelper() {
    }

    public static SyncRestInterface getRegularSyncRestInterface() {
        // Falls back to the default URL resource when the setting is absent; Retrofit requires a
        // base URL that ends in "/".
        String baseUrl = AppFactory.getInstance().getPreferences().getString(BASE_URL_SETTING,
                TermiusApplication.getTermiusAppContext().getString(R.string.default_api_base_url));
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            // The key is read for each request rather than at build time, so a sign-in or sign-out
            // after the build applies to the next call.
            ApiKey apiKey = TermiusStorage.getInstance().apiKey;
            // With no key, the request goes out unchanged; otherwise the header reads "ApiKey
            // username:key".
            return chain.proceed(apiKey == null ? chain.request() : chain.request().newBuilder()
                    .header("Authorization", "ApiKey " + apiKey.username + ":" + apiKey.key).build());
        }).build();
        // Without the Expose filter, Gson would also serialise fields that lack the annotation.
        return new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
                .build().create(SyncRestInterface.class);
    }
}
