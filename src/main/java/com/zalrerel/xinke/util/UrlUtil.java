/*
 * Reduces a URL to its root with OkHttp. HttpUrl.parse returns null for malformed or non-http(s)
 * input; otherwise resolving "/" drops the path, query and fragment and keeps a non-default port.
 */
package com.zalrerel.xinke.util;

import okhttp3.HttpUrl;

public class UrlUtil {

    /**
     * scheme://host[:port]/ of an http(s) url, as Retrofit's baseUrl wants; empty for anything else.
     */
    public static String getBaseUrl(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        return httpUrl == null ? "" : httpUrl.resolve("/").toString();
    }
}
