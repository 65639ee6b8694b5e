/*
 * Builds a Retrofit client on ApiConstants.BASE_URL that parses JSON with Gson and can return
 * RxJava2 types, then hands back its VersionApi implementation. Every call builds a fresh
 * Retrofit, so a caller that keeps the returned service avoids repeating that work.
 */
package com.zalrerel.xinke.http;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.zalrerel.xinke.api.VersionApi;
import com.zalrerel.xinke.constant.ApiConstants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpCall {

    public static VersionApi getApiService() {
        return new Retrofit.Builder()
                .baseUrl(ApiConstants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(VersionApi.class);
    }
}
