/*
 * Stand-in for the RxPermissions library, which no registry reached here serves: only what
 * MainActivity calls. request emits true when the activity holds every permission; otherwise it
 * asks the system for them and emits false.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import io.reactivex.Observable;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(() -> {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(permissions, REQUEST_CODE);
                    // Emits false at once, unlike RxPermissions, which waits for the user's answer
                    // before emitting.
                    return false;
                }
            }
            return true;
        });
    }
}
