/*
 * Builds one default OkHttpClient in a static initializer and returns that same instance on every
 * call.
 */
package com.zenrifen.utils;

import okhttp3.OkHttpClient;

public class HttpClientProvider {
    private static OkHttpClient httpClient;

    static {
        httpClient = new OkHttpClient.Builder()
                .build();
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }
}
