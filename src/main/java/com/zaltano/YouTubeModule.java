/*
 * Opens a YouTube video from JavaScript through the React Native module "YouTube". It prefers an
 * app that handles the vnd.youtube scheme and falls back to whatever handles the original URL.
 */
package com.zaltano;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = YouTubeModule.MODULE_NAME)
public class YouTubeModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "YouTube";

    public YouTubeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Keeps everything after the first 32 characters of url as the video id.
     * FLAG_ACTIVITY_NEW_TASK is needed because both intents start from the application context,
     * not an Activity.
     */
    @ReactMethod
    public void openVideo(String url) {
        final String videoId = url.substring(32);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getReactApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getReactApplicationContext().startActivity(intent);
        }
    }
}
