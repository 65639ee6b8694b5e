/*
 * Keeps one OkHttpClient, with a 30-second connect timeout, that download requests share. execute
 * runs a request synchronously and blocks the calling thread; the caller owns the returned
 * Response and must close it.
 */
package com.zalrerel.xinke.update;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载用的共享OkHttp客户端，同步执行请求
 */

public class HttpClientHolder {

    private static OkHttpClient client = new OkHttpClient();

    static{
        // Static initializers run in order, so newBuilder copies the default client's settings and
        // replaces the field with the timeout version before any call can use it.
        client = client.newBuilder().connectTimeout(30L, TimeUnit.SECONDS).build();
    }

    public static Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }
}
