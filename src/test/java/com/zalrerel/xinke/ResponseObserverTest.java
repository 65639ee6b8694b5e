/*
 * Feeds HttpResultObserver Gson-parsed replies and errors through its RxJava observer methods and
 * checks the view calls it makes. The calls are recorded in order as strings in shown: each result
 * as "key result message" and each failure as "code message key".
 */
package com.zalrerel.xinke;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrerel.xinke.base.BaseView;
import com.zalrerel.xinke.http.HttpResult;
import com.zalrerel.xinke.http.HttpResultObserver;

import io.reactivex.disposables.Disposables;

import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ResponseObserverTest {
    private final List<String> shown = new ArrayList<>();
    /**
     * The action type "key" appears in every recorded line.
     */
    private final HttpResultObserver<String> observer = new HttpResultObserver<>("key", new BaseView<Object>() {
        @Override public void showLoading() { }
        @Override public void showToast(String message) { }
        @Override public void showResult(String key, Object result, String message) { shown.add(key + " " + result + " " + message); }
        @Override public void showFailure(String errorCode, String errorMsg, String key) { shown.add(errorCode + " " + errorMsg + " " + key); }
    });

    private static HttpResult<String> reply(String json) {
        // TypeToken keeps the generic argument, so data is parsed as a String.
        return new Gson().fromJson(json, new TypeToken<HttpResult<String>>() { }.getType());
    }

    @Test
    public void repliesGoToResultOrFailureByCode() {
        // onSubscribe comes first, as the RxJava observer contract requires before onNext.
        observer.onSubscribe(Disposables.empty());
        observer.onNext(reply("{\"code\":\"1\",\"message\":\"ok\",\"data\":\"v\"}"));
        // A non-success code with no data goes to showFailure with that code and message.
        observer.onNext(reply("{\"code\":\"0\",\"message\":\"no\"}"));
        assertEquals(List.of("key v ok", "0 no key"), shown);
    }

    @Test
    public void errorsMapToACodeAndText() {
        String connect = RuntimeEnvironment.getApplication().getString(R.string.connect_exception);
        String unknown = RuntimeEnvironment.getApplication().getString(R.string.unknown_service_exception);
        // Both HttpException types map to their status code and the exception's message.
        Response<Object> notFound = Response.error(404, ResponseBody.create(null, ""));
        observer.onError(new retrofit2.HttpException(notFound));
        observer.onError(new com.jakewharton.retrofit2.adapter.rxjava2.HttpException(Response.error(500, ResponseBody.create(null, ""))));
        // A plain IOException maps to 500 with the connect-exception text, while ConnectException,
        // a subclass of it, maps to -1 with the same text. UnknownServiceException gets -1 with
        // its own text, and any other error gets -1 with an empty message.
        observer.onError(new IOException());
        observer.onError(new ConnectException());
        observer.onError(new UnknownServiceException());
        observer.onError(new IllegalStateException());
        assertEquals(List.of("404 HTTP 404 Response.error() key", "500 HTTP 500 Response.error() key", "500 " + connect + " key",
                "-1 " + connect + " key", "-1 " + unknown + " key", "-1  key"), shown);
    }
}
