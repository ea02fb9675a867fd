/*
 * Each step pairs one module call with a printed result, read through JsHost's answers; nothing is
 * asserted, so a step can fail only by throwing.
 */
package com.zaltano;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Plays the JS side once: gets the modules from ZaltanoPackage through the host and calls one
 * method of each, printing what comes back. Run by the README's second command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws IOException {
        JsHost host = new JsHost();
        Application app = RuntimeEnvironment.getApplication();

        JsHost.JsPromise bluetooth = new JsHost.JsPromise();
        host.getNativeModule(BridgefyModule.class).checkBluetooth(bluetooth);
        System.out.println("Bridgefy.checkBluetooth -> " + bluetooth.resolved.map().toHashMap());

        JsHost.JsPromise init = new JsHost.JsPromise();
        // init is expected to be rejected here, so only the rejection's code and message are read.
        host.getNativeModule(BridgefyModule.class).init("example-key", false, init);
        System.out.println("Bridgefy.init -> rejected " + init.rejected.map().getString("code") + ": "
                + init.rejected.map().getString("message"));

        // The file sits in the app's files directory and holds 22 ASCII bytes, the size
        // getFileSize should print.
        File file = new File(app.getFilesDir(), "example.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("Hello from the example");
        }
        JsHost.JsPromise size = new JsHost.JsPromise();
        host.getNativeModule(UtilsModule.class).getFileSize(file.getPath(), size);
        System.out.println("Utils.getFileSize(" + file.getPath() + ") -> " + size.resolved.value);

        String url = "https://example.org/lessons/lesson%201.pdf";
        JsHost.JsPromise offline = new JsHost.JsPromise();
        // No offline copy exists for this URL, so the lookup resolves with the URL itself, as
        // UtilsModuleTest shows for a URL not yet downloaded.
        host.getNativeModule(UtilsModule.class).getOfflineFilePathFromUrl(url, offline);
        System.out.println("Utils.getOfflineFilePathFromUrl(" + url + ") -> " + offline.resolved.value);

        host.getNativeModule(YouTubeModule.class).openVideo("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        // The started intent is read from the application's shadow rather than from an activity's.
        System.out.println("YouTube.openVideo -> started " + shadowOf(app).getNextStartedActivity().getDataString());

        JsHost.Answer picked = new JsHost.Answer();
        // No activity has been resumed on this host, so the picker answers with an error map
        // instead of opening anything.
        host.getNativeModule(FilePickerModule.class).pickImageFile(picked);
        System.out.println("FilePicker.pickImageFile without an activity -> " + picked.map().toHashMap());

        host.getNativeModule(ClearAppDataModule.class).clearAndroidAppData();
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The printed flag comes from Robolectric's ActivityManager shadow.
        System.out.println("ClearAppData.clearAndroidAppData -> user data cleared: "
                + shadowOf(activityManager).isApplicationUserDataCleared());
    }
}
