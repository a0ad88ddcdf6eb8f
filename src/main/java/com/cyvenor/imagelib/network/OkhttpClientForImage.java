/*
 * Hands out OkHttp clients for image loading: one shared client, built lazily with the retry
 * interceptor, and fresh plain builders for clients that must not pass through that interceptor
 * again.
 */
package com.cyvenor.imagelib.network;

import com.cyvenor.imagelib.retry.interceptor.ImageRetryInterceptor;

import okhttp3.OkHttpClient;

/**
 * The OkHttp clients of image requests.
 */
public class OkhttpClientForImage {

    /**
     * Built on the first call and never replaced, so retry settings change inside the interceptor
     * singleton and not by rebuilding this client.
     */
    private static OkHttpClient sOkHttpClient;

    private OkhttpClientForImage() {
    }

    /**
     * A new builder without the retry interceptor; ImageRetryInterceptor builds its main and
     * backup clients from it.
     */
    public static OkHttpClient.Builder getOkHttpClientForImageBuilder() {
        // A new builder on each call, so one caller's timeouts or interceptors never carry into
        // another caller's client.
        return new OkHttpClient.Builder();
    }

    /**
     * The one client that Fresco's requests go through, with the retry interceptor, so that
     * ImageLoader.setRetryConfig reaches every request.
     */
    public static synchronized OkHttpClient getOkHttpClientForImage() {
        // The method is synchronized, so two first callers cannot each build a client.
        if (sOkHttpClient == null) {
            sOkHttpClient = getOkHttpClientForImageBuilder()
                    .addInterceptor(ImageRetryInterceptor.getInstance())
                    .build();
        }
        return sOkHttpClient;
    }
}
