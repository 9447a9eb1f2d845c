/*
 * Builds a new OkHttp client on every call with the given redirect and timeout settings; each
 * client comes with its own connection pool and dispatcher.
 */
package app.feed.core.data;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientFactory {

    public static OkHttpClient createClient(boolean followRedirects, int connectTimeoutSeconds,
                                            int readTimeoutSeconds) {
        return new OkHttpClient.Builder()
                .followRedirects(followRedirects)
                .followSslRedirects(followRedirects)
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .build();
    }
}
