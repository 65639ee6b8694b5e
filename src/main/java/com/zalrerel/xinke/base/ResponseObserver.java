/*
 * Base RxJava observer for network calls that turns both outcomes into two callbacks:
 * onRequestResponse for a delivered item and onRequestFailure for errors. onSubscribe keeps the
 * Disposable, and onNext disposes it before handling the item. onError maps the throwable to a
 * string code and a message, then routes them through onFailure, which subclasses may extend but
 * must call up to. Error text comes from string resources through the application instance, so
 * TjtApplication.onCreate must have run first.
 */
package com.zalrerel.xinke.base;

import android.support.annotation.CallSuper;
import android.text.TextUtils;

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;
import com.zalrerel.xinke.R;
import com.zalrerel.xinke.app.TjtApplication;
import com.zalrerel.xinke.http.HttpResultBase;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import javax.net.ssl.SSLHandshakeException;

/**
 * 请求网络返回的结果:[注意:请勿做需要长时间执行的操作，以免影响其它回调步骤的执行]
 * 请求成功回调onRequestResponse,处理时出现异常且code不为"1"会转化为onFailure
 * 请求失败回调onFailure,错误类型转化为errorCode
 */

abstract public class ResponseObserver<T> implements Observer<T> {
    /**
     * Set by onSubscribe, which RxJava calls before onNext, so it is non-null when onNext reads
     * it.
     */
    private Disposable disposable;
    private final String RESPONSE_FATAL_ERROR = "-1";

    /**
     * Code and message persist across calls on the same instance. The final else branch in onError
     * sets only the message, so the code stays "-1111" on a fresh observer or keeps the last value
     * that was set.
     */
    private String errorCode = "-1111";
    private String errorMsg = "未知的错误！";

    public ResponseObserver() {
    }

    @Override
    public final void onSubscribe(Disposable d) {
        disposable = d;
    }

    @Override
    public final void onNext(T t) {
        // Disposing on the first item tells the upstream to stop, so each subscription is handled
        // as one request with one answer.
        if (!disposable.isDisposed()) {
            disposable.dispose();
        }
        // An exception the subclass throws while handling the result is caught here and does not
        // reach RxJava's onError.
        try {
            onRequestResponse(t);
        } catch (Exception e) {
            e.printStackTrace();
            // The failure path runs only for HttpResultBase results whose code is not "1"; any
            // other item, or a result with code "1", is only logged. For example, a result with
            // code "0" and message "x" becomes onFailure("0", "x").
            if (t != null && t instanceof HttpResultBase) {
                HttpResultBase httpResultBase = (HttpResultBase) t;
                if (!TextUtils.equals(httpResultBase.getCode(), "1")) {
                    onFailure(httpResultBase.getCode(), httpResultBase.getMessage());
                }
            }
        }
    }

    @Override
    public void onComplete() {
    }

    @Override
    public final void onError(Throwable e) {
        // Both HTTP exception types report the status code as text, so 404 becomes "404", together
        // with the exception's own message.
        if (e instanceof HttpException) {//retrofit
            HttpException httpException = (HttpException) e;
            errorCode = "" + httpException.code();
            errorMsg = httpException.getMessage();
        } else if (e instanceof retrofit2.HttpException) {//retrofit
            retrofit2.HttpException httpException = (retrofit2.HttpException) e;
            errorCode = "" + httpException.code();
            errorMsg = httpException.getMessage();
        } else if (e instanceof SocketTimeoutException) {//网络超时
            errorCode = RESPONSE_FATAL_ERROR;
            errorMsg = TjtApplication.getInstance().getString(R.string.connect_exception);
        } else if (e instanceof ConnectException) {
            errorCode = RESPONSE_FATAL_ERROR;
            errorMsg = TjtApplication.getInstance().getString(R.string.connect_exception);
        } else if (e instanceof UnknownHostException) {
            errorCode = RESPONSE_FATAL_ERROR;
            errorMsg = TjtApplication.getInstance().getString(R.string.connect_exception);
        } else if (e instanceof UnknownServiceException) {
            errorCode = RESPONSE_FATAL_ERROR;
            errorMsg = TjtApplication.getInstance().getString(R.string.unknown_service_exception);
        } else if (e instanceof RuntimeException) {
            errorCode = RESPONSE_FATAL_ERROR;
            errorMsg = "";
        } else if (e instanceof SSLHandshakeException) {
            errorCode = RESPONSE_FATAL_ERROR;
            errorMsg = TjtApplication.getInstance().getString(R.string.connect_exception);
        } else {
            errorMsg = TjtApplication.getInstance().getString(R.string.connect_exception);
        }
        // The error goes through onFailure rather than onRequestFailure, so a subclass override of
        // onFailure sees every error.
        onFailure(errorCode, errorMsg);
    }

    //ResponseObserver在遇到错误了，只需要重写基类的onFailure即可
    @CallSuper
    public void onFailure(String errorCode, String errorMsg) {
        onRequestFailure(errorCode, errorMsg);
    }

    abstract public void onRequestResponse(T httpResult);

    abstract public void onRequestFailure(String errorCode, String errorMsg);

}
