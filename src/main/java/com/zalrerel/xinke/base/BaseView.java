/*
 * Callbacks a screen implements so that presenters and observers can report loading, toasts,
 * results tagged with a key, and failures.
 */
package com.zalrerel.xinke.base;

public interface BaseView<T> {
    void showLoading();

    void showToast(String message);

    void showResult(String key, T result, String message);

    void showFailure(String errorCode, String errorMsg, String key);

}
