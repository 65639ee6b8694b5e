/*
 * Application subclass that stores itself in a static field when it starts, so code without a
 * Context can reach the app context; getInstance returns null until onCreate has run.
 */
package com.zalrerel.xinke.app;

import android.app.Application;
import android.content.Context;

public class TjtApplication extends Application {

    public static TjtApplication instance;

    public static Context getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
