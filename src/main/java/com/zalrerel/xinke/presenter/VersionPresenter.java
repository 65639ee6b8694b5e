/*
 * Asks the server whether a newer version exists and hands the answer to the view. checkVersion
 * sends the installed version name and the caller's type as query parameters and runs the request
 * on RxJava's io scheduler. The result is delivered on the Android main thread to an
 * HttpResultObserver built with actionType and the view.
 */
package com.zalrerel.xinke.presenter;

import com.zalrerel.xinke.app.TjtApplication;
import com.zalrerel.xinke.base.BasePresenter;
import com.zalrerel.xinke.base.BaseView;
import com.zalrerel.xinke.http.HttpCall;
import com.zalrerel.xinke.http.HttpResultObserver;
import com.zalrerel.xinke.util.AppInfoUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class VersionPresenter extends BasePresenter<BaseView> {

    public VersionPresenter(BaseView view) {
        this.view = view;
    }

    /**
     * 检查版本更新
     */
    public void checkVersion(final String actionType, String type) {
        Map<String, String> params = new HashMap<>();
        params.put("version", AppInfoUtil.getVersionName(TjtApplication.getInstance()));
        params.put("type", type);

        HttpCall.getApiService().getVersion(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new HttpResultObserver(actionType, view));
    }
}
