/*
 * Supplies an OkHttp client builder.
 */
package at.prilara.utils;

import androidx.annotation.NonNull;

import okhttp3.OkHttpClient;

public interface HttpClientBuilder {
    @NonNull
    OkHttpClient.Builder getBuilder();
}
