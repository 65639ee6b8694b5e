/*
 * Retrofit declaration of the request that asks the server about the latest app version.
 */
package com.zalrerel.xinke.api;

import com.zalrerel.xinke.bean.VersionUpdateBean;
import com.zalrerel.xinke.constant.ApiConstants;
import com.zalrerel.xinke.http.HttpResult;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface VersionApi {
    /**
     * The path is relative to the client's base URL, and each map entry becomes one query
     * parameter.
     */
    @GET(ApiConstants.VERSION_API_PATH)
    Observable<HttpResult<VersionUpdateBean>> getVersion(@QueryMap Map<String, String> params);
}
