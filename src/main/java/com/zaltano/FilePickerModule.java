/*
 * Lets JavaScript pick one audio, image or video file through the system GET_CONTENT chooser and
 * reports the outcome to a callback. pickFile checks for an activity, for storage permissions
 * below API 33 and for an installed picker, then parks the callback in mCallback. onActivityResult
 * later fills a map with the uri, a derived path and, where they can be found, the size, name and
 * MIME type, invokes the callback once and clears it. Errors and cancels come back as maps with
 * error or didCancel keys, never as thrown exceptions.
 */
package com.zaltano;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;

@ReactModule(name = FilePickerModule.MODULE_NAME)
public class FilePickerModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    public static final String MODULE_NAME = "FilePicker";

    /**
     * All three pickers share this request code, so only one pick can be pending, and a new pick
     * replaces the stored callback.
     */
    private static final int REQ_PICK_FILE = 100;

    private final ReactApplicationContext mReactContext;
    /**
     * Callback of the pick in progress; it is non-null only between launching the picker and
     * handling its result.
     */
    private Callback mCallback;
    private WritableMap mResponse;

    public FilePickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mReactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void pickAudioFile(Callback callback) {
      pickFile(callback, "audio/*", REQ_PICK_FILE);
    }

    @ReactMethod
    public void pickImageFile(Callback callback) {
        pickFile(callback, "image/*", REQ_PICK_FILE);
    }

    @ReactMethod
    public void pickVideoFile(Callback callback) {
        pickFile(callback, "video/*", REQ_PICK_FILE);
    }

    private void pickFile(Callback callback, String type, int requestCode) {
        Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            mResponse = Arguments.createMap();
            mResponse.putString("error", "Can't find current Activity");
            callback.invoke(mResponse);
            return;
        }

        // When permissions are missing they are requested and the callback is not invoked, so the
        // pick has to be started again after the grant. From API 33 they are never granted, and the
        // picker needs none.
        if(Build.VERSION.SDK_INT < 33 && !permissionsCheck(currentActivity)) return;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Limits the chooser to content already present on the device, leaving out items that
        // would first have to be downloaded.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // Checked before launching, so a device with no matching picker gets an error map instead
        // of an exception.
        if (intent.resolveActivity(mReactContext.getPackageManager()) == null) {
            mResponse = Arguments.createMap();
            mResponse.putString("error", "Cannot launch file picker");
            callback.invoke(mResponse);
            return;
        }

        // Saved only when the launch is about to happen, so onActivityResult ignores results while
        // no pick is pending.
        mCallback = callback;

        try {
            currentActivity.startActivityForResult(intent, requestCode);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
            mResponse = Arguments.createMap();
            mResponse.putString("error", "Cannot launch file picker");
            callback.invoke(mResponse);
        }
    }


    /**
     * Check for WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE permissions
     *
     * @param activity Current activity
     * @return Boolean indicating whether permission is granted or not
     */
    private boolean permissionsCheck(Activity activity) {
        // Requests both permissions when either is missing, and returns false at once without
        // waiting for the user's answer.
        final int REQUEST_EXTERNAL_STORAGE = 1;
        String[] PERMISSIONS_STORAGE = {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
        };

        int writePermission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            return false;
        }
        return true;
    }

    // Adds size, name and MIME type of the picked file to the response
    private void putExtraFileInfo(String filePath, WritableMap response) {
        // File.length gives 0 for a path that cannot be read, and fileName is the last path
        // segment.
        try {
            File fileInstance = new File(filePath);
            response.putDouble("fileSize", fileInstance.length());
            response.putString("fileName", fileInstance.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Takes the text after the last dot, so /Music/a.mp3 gives mp3 and type audio/mpeg. When
        // MimeTypeMap knows no type for that text, the type key is left out.
        String extension = filePath.substring(filePath.lastIndexOf(".") + 1);

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type != null) {
            response.putString("type", type);
        }
    }

    private String getPickedFilePath(Uri uri) {
        String path;

        // On API 26+ the part after the first colon of the document path is used, except that an
        // external storage document, such as "/document/primary:Music/a.mp3", is found by FileUtils
        // under the external storage directory.
        boolean useDocumentScheme = Build.VERSION.SDK_INT >= 26;
        if (!useDocumentScheme) {
            // Use old API
            path = FileUtils.getPath(mReactContext, uri);
        } else {
            String docPath = new File(uri.getPath()).getPath();
            // For example, a uri path /document/image:42 splits into /document/image and 42, and
            // 42 is returned; a path with no colon is returned whole.
            String[] split = docPath.split(":");
            if (split.length > 1) {
                path = "com.android.externalstorage.documents".equals(uri.getAuthority())
                        ? FileUtils.getPath(mReactContext, uri) : split[1];
            } else {
                path = split[0];
            }
        }

        return path;
    }


    @Override
    public void onNewIntent(Intent data) {
        // do nothing
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results arriving before a pick or after its answer, or for other activities, are ignored.
        if (mCallback == null) {
            return;
        }
        // A cancel, including backing out of the chooser, answers didCancel true and clears the
        // callback so no later result can invoke it again.
        if (requestCode == REQ_PICK_FILE) {
            mResponse = Arguments.createMap();

            if (resultCode != Activity.RESULT_OK) {
                mResponse.putBoolean("didCancel", true);
                mCallback.invoke(mResponse);
                mCallback = null;
                return;
            }

            // uri is reported as the picker returned it, while path is derived from it by
            // getPickedFilePath.
            Uri fileUri = data.getData();
            String filePath = getPickedFilePath(fileUri);

            mResponse.putString("uri", fileUri.toString());
            mResponse.putString("path", filePath);
            putExtraFileInfo(filePath, mResponse);
            mCallback.invoke(mResponse);
            mCallback = null;
        }
    }
}
