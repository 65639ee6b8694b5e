/*
 * Base URL and the relative path of the version-check endpoint, used by the Retrofit interfaces.
 */
package com.zalrerel.xinke.constant;

/**
 * 网络请求相关常量
 */

public interface ApiConstants {
    public static final String BASE_URL = "http://api.example/";

    public static final String VERSION_API_PATH = "home/getVersion";
}
