/*
 * Builds a new OkHttp client with 20-second connect, read and write timeouts on each call;
 * global_var caches one.
 */
package tools;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpClientManager {
    private OkHttpClient.Builder builder;

    public OkHttpClient getOkHttpClient() {
        builder = new OkHttpClient.Builder();
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(20,TimeUnit.SECONDS);
        builder.writeTimeout(20,TimeUnit.SECONDS);
        return builder.build();
    }
}
