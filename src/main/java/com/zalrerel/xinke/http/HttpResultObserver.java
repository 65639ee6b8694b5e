/*
 * Turns a parsed reply into a single view callback, tagged with the actionType given at
 * construction so one view can tell its requests apart. onRequestResponse handles a delivered
 * reply and onRequestFailure handles a failed request. Each ends in exactly one call on the view.
 */
package com.zalrerel.xinke.http;

import android.text.TextUtils;

import com.zalrerel.xinke.base.BaseView;
import com.zalrerel.xinke.base.ResponseObserver;

/**
 * code为"1"交给showResult，其余和请求失败交给showFailure
 */

public class HttpResultObserver<T> extends ResponseObserver<HttpResult<T>> {
    private final String actionType;
    private final BaseView view;

    public HttpResultObserver(String actionType, BaseView view) {
        this.actionType = actionType;
        this.view = view;
    }

    @Override
    public void onRequestResponse(HttpResult<T> httpResult) {
        // TextUtils.equals accepts null, so a reply without a code counts as a failure and reaches
        // showFailure with a null code.
        if (TextUtils.equals(httpResult.getCode(), "1")) {
            // showResult takes the action first while showFailure takes it last; keep that order
            // when changing either call.
            view.showResult(actionType, httpResult.getData(), httpResult.getMessage());
        } else {
            view.showFailure(httpResult.getCode(), httpResult.getMessage(), actionType);
        }
    }

    @Override
    public void onRequestFailure(String errorCode, String errorMsg) {
        view.showFailure(errorCode, errorMsg, actionType);
    }
}
