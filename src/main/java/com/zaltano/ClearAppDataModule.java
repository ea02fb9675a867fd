/*
 * Gives JavaScript, as module ClearAppData, one call that wipes the app's user data through
 * ActivityManager.clearApplicationUserData, which also ends the app's process when it succeeds.
 */
package com.zaltano;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ClearAppDataModule extends ReactContextBaseJavaModule {
    final Activity activity = getCurrentActivity();
    final Context context = getReactApplicationContext();

    public ClearAppDataModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void clearAndroidAppData() {

        try {
            // The call exists from KITKAT on, and older versions do nothing. Exceptions are only
            // printed, and JavaScript gets no result either way.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                        .clearApplicationUserData();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "ClearAppData";
    }
}
