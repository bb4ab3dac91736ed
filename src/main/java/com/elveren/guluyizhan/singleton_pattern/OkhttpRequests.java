/*
 * Shares one OkHttpClient, built when the class loads, with every caller; the private constructor
 * blocks instances.
 */
package com.elveren.guluyizhan.singleton_pattern;

import okhttp3.OkHttpClient;

public class OkhttpRequests {
    private static final OkHttpClient client = new OkHttpClient();

    private OkhttpRequests() {
    }

    public static OkHttpClient getClient() {
        return client;
    }
}
