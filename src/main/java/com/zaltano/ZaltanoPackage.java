/*
 * Gives React Native five native modules, each built on the same application context, and no view
 * managers.
 */
package com.zaltano;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands the app's native modules to React Native.
 */
public class ZaltanoPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The test host copies this list and serves modules by class, returning the first match.
        return Arrays.<NativeModule>asList(
                new BridgefyModule(reactContext),
                new ClearAppDataModule(reactContext),
                new FilePickerModule(reactContext),
                new UtilsModule(reactContext),
                new YouTubeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
