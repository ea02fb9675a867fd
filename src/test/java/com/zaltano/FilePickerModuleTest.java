/*
 * Robolectric tests for the three file pickers. Each picker needs a current activity, storage
 * permission below API 33 and an app that answers the GET_CONTENT intent, and it reports a cancel
 * or the picked file through its callback. Results are fed back through host.onActivityResult,
 * using the request code read from the started intent.
 */
package com.zaltano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class FilePickerModuleTest {
    private final JsHost host = new JsHost();
    private final FilePickerModule picker = host.getNativeModule(FilePickerModule.class);
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pickersNeedAnActivityThePermissionsAndAPickerApp() {
        JsHost.Answer noActivity = new JsHost.Answer();
        picker.pickImageFile(noActivity);
        // No activity has been resumed, so the callback gets an error map at once.
        assertEquals("Can't find current Activity", noActivity.map().getString("error"));

        Activity activity = host.resume();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 so the permission check applies; the callback stays uncalled
        // while READ_EXTERNAL_STORAGE is requested on the activity.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        JsHost.Answer noPermission = new JsHost.Answer();
        picker.pickImageFile(noPermission);
        assertEquals(0, noPermission.calls);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));

        // From API 33 the storage permissions are never granted, and the picker goes on without them.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // No app is registered for the intent yet, so the pick fails with an error instead of
        // starting anything.
        JsHost.Answer noPicker = new JsHost.Answer();
        picker.pickImageFile(noPicker);
        assertEquals("Cannot launch file picker", noPicker.map().getString("error"));
    }

    @Test
    public void pickersOpenTheirTypeAndReportThePickedFile() throws IOException {
        Activity activity = host.resume();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] types = {"audio/*", "image/*", "video/*"};
        List<Consumer<Callback>> picks = Arrays.asList(picker::pickAudioFile, picker::pickImageFile, picker::pickVideoFile);
        // One callback serves every pick, and map() reads only its latest answer.
        JsHost.Answer answer = new JsHost.Answer();
        for (int i = 0; i < types.length; i++) {
            ResolveInfo documents = new ResolveInfo();
            documents.activityInfo = new ActivityInfo();
            documents.activityInfo.packageName = "com.android.documentsui";
            documents.activityInfo.name = "Picker";
            // Registers a documents app for exactly the intent each picker should send:
            // GET_CONTENT, openable, with that picker's MIME type.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_GET_CONTENT).setType(types[i]).addCategory(Intent.CATEGORY_OPENABLE), documents);
            picks.get(i).accept(answer);
            // The request code is taken from the started intent, so the test does not depend on
            // the value each picker uses.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(types[i], started.intent.getType());
            host.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null);
            assertTrue(answer.map().getBoolean("didCancel"));
        }

        // A three-byte file at the path the picked document id names, so the reported size can be
        // checked.
        File music = new File(Environment.getExternalStorageDirectory(), "Music/a.mp3");
        music.getParentFile().mkdirs();
        Files.write(music.toPath(), new byte[3]);
        picker.pickAudioFile(answer);
        // The encoded document id is primary:Music/a.mp3, which FileUtils maps to Music/a.mp3
        // under external storage.
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2Fa.mp3");
        host.onActivityResult(activity, shadowOf(activity).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_OK, new Intent().setData(picked));
        ReadableMap file = answer.map();
        assertEquals(picked.toString(), file.getString("uri"));
        // The callback map carries the original URI, the resolved path, the name a.mp3, the size 3
        // as a number and the type audio/mpeg.
        assertEquals(music.getPath(), file.getString("path"));
        assertEquals("a.mp3", file.getString("fileName"));
        assertEquals(3, file.getDouble("fileSize"), 0);
        assertEquals("audio/mpeg", file.getString("type"));
    }
}
