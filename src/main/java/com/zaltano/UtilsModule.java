/*
 * Exposes file and keyboard helpers to JavaScript as the React Native module "Utils". Downloads go
 * into an "offline" folder under the app's internal files directory, named by
 * _getMd5FileNameFromUrl. The two lookup methods rebuild that same name from the URL to find a
 * cached copy, or they hand the URL back, so all three must derive names the same way. Other
 * methods copy bundled assets or given files into app or external storage and keep any copy that
 * already exists. The external-storage copies check the write-storage permission first. Methods
 * taking a Promise report their results through it, and the others give the caller nothing back.
 */
package com.zaltano;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Registered under MODULE_NAME, and getName must return the same string, since that string is the
 * name JavaScript looks the module up by.
 */
@ReactModule(name = UtilsModule.MODULE_NAME)
public class UtilsModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "Utils";

    public UtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void downloadFile(final String url, final Promise promise) {
        final String fileName = _getMd5FileNameFromUrl(url);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A new client is built for each call, so downloads share no connection pool or
                // settings.
                OkHttpClient httpClient = new OkHttpClient();
                Context context = getReactApplicationContext();
                InputStream in = null;
                BufferedInputStream bis = null;
                OutputStream output = null;

                try {
                    Request request = new Request.Builder().url(url).build();
                    Response response = httpClient.newCall(request).execute();

                    if (!response.isSuccessful()) {
                        promise.reject(MODULE_NAME, response.message());
                        response.close();
                    } else {

                        // This is the same folder the lookup methods and copyAssets use; mkdirs
                        // covers the first run, when the folder does not exist yet.
                        File location = new File(context.getFilesDir(), "offline");

                        if (!location.exists()) {
                            location.mkdirs();
                        }

                        File file = new File(location, fileName);

                        in = response.body().byteStream();
                        bis = new BufferedInputStream(in);
                        output = new FileOutputStream(file);

                        // Copies in 1 KB chunks until read returns -1 at the end of the body, so
                        // the whole response is never held in memory.
                        byte[] buf = new byte[1024];
                        int byteCount = 0;
                        while ((byteCount = bis.read(buf)) != -1) {
                            output.write(buf, 0, byteCount);
                        }

                        output.flush();
                        promise.resolve(file.getAbsolutePath());
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // A download cut off partway leaves no partial copy for the lookups to find.
                    if (output != null) {
                        new File(new File(context.getFilesDir(), "offline"), fileName).delete();
                    }
                    // IllegalArgumentException comes from Request.Builder.url when the string is
                    // not a valid http or https URL, so malformed input rejects the promise
                    // instead of escaping the worker thread.
                    promise.reject(MODULE_NAME, e);
                } finally {
                    // Closes the file stream first, then the buffered and raw body streams; close
                    // errors are only printed and do not change the promise outcome.
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (bis != null) {
                            bis.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @ReactMethod
    public void getOfflineFilePathFromUrl(final String url, final Promise promise) {
        String fileName = _getMd5FileNameFromUrl(url);
        Context context = getReactApplicationContext();
        File location = new File(context.getFilesDir(), "offline");
        File file = new File(location, fileName);

        if (file.exists()) {
            promise.resolve(String.format("file://%s", file.getAbsolutePath()));
        } else {
            promise.resolve(url);
        }
    }

    @ReactMethod
    public void getOfflineRelativeFilePathFromUrl(final String url, final Promise promise) {
        String fileName = _getMd5FileNameFromUrl(url);
        Context context = getReactApplicationContext();
        File location = new File(context.getFilesDir(), "offline");
        File file = new File(location, fileName);

        if (file.exists()) {
            promise.resolve(file.getAbsolutePath());
        } else {
            promise.resolve(url);
        }
    }

    /**
     * Parses the string as a Uri and resolves whatever FileUtils.getPath returns for it, using the
     * current Activity as context; any exception rejects the promise.
     */
    @ReactMethod
    public void getFilePath(final String url, final Promise promise) {
        try {
            Uri uri = Uri.parse(url);
            String filePath = FileUtils.getPath(getCurrentActivity(), uri);
            promise.resolve(filePath);
        } catch (Exception e) {
            promise.reject(MODULE_NAME, e);
        }
    }

    @ReactMethod
    public void getFileSize(final String url, final Promise promise) {
        File file = new File(url);
        Log.d("getFileSize: ", url + " -> " + file.getPath() + " -> " + file.getAbsolutePath());

        if (file.exists()) {
            promise.resolve((int) file.length());
        } else {
            promise.reject(MODULE_NAME, "File does not exists.");
        }
    }

    /**
     * Resolves with the result of File.delete rather than rejecting, so a missing file or a failed
     * delete gives false.
     */
    @ReactMethod
    public void deleteFile(String url, Promise promise) {
        try {
            File file = new File(url);
            promise.resolve(file.delete());
        } catch (Exception e) {
            promise.reject(MODULE_NAME, e);
        }
    }

    /**
     * Returns nothing to JavaScript, and a path that cannot be deleted is skipped silently.
     */
    @ReactMethod
    public void cleanUpTmpDirectory(ReadableArray files) {
        // Entries are plain paths or the file:// URIs that copyAssetsToExternalStorage hands out.
        for (int i = 0; i < files.size(); i++) {
            new File(files.getString(i).replaceFirst("^file://", "")).delete();
        }
    }

    public String _getMd5FileNameFromUrl(String url) {
        try {
            String fileName = "";
            String decodedUrl = URLDecoder.decode(url, "UTF-8");
            int index = decodedUrl.lastIndexOf('/');
            // The URL's MD5 goes before its last segment, so URLs ending in the same name keep apart.
            fileName = String.format("%032x_", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes())))
                    + decodedUrl.substring(index + 1);

            Log.d("fileName", fileName);

            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback is reached when decoding fails, for example when a lone % makes
            // URLDecoder throw. Its name is the MD5 hex plus an extension, with no underscore or
            // segment. The extension counts only if the last dot comes after the last slash, so
            // ".../x.pdf" gives ".pdf" and ".../v1.2/file" gives "".
            int index = url.lastIndexOf('.');
            String ext = index > url.lastIndexOf('/') ? url.substring(index) : "";

            // Create MD5 Hash
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(url.getBytes());
                byte messageDigest[] = digest.digest();

                // Create Hex String
                StringBuilder hexString = new StringBuilder();
                for (int i = 0; i < messageDigest.length; i++) {
                    // Masking with 0xFF stops negative bytes from sign-extending, and the loop
                    // pads single digits, so byte 0x0a becomes "0a" and the 16 digest bytes always
                    // give 32 hex digits.
                    String h = Integer.toHexString(0xFF & messageDigest[i]);
                    while (h.length() < 2)
                        h = "0" + h;
                    hexString.append(h);
                }
                hexString.append(ext);
                return hexString.toString();

            } catch (NoSuchAlgorithmException e2) {
                e2.printStackTrace();
            }
            return null;
        }
    }

    @ReactMethod
    public void copyAssetsToExternalStorage(ReadableArray files, Promise promise) {
        Context ctx = getReactApplicationContext();
        List<String> locations = new ArrayList<>();

        if (!checkPermission(ctx)) {
            promise.reject(MODULE_NAME, "External Storage Pemission not granded!.");
            Log.v("tag0", "External Storage Pemission not granded!.");
            return;
        }

        if (files == null) {
            promise.reject(MODULE_NAME, "Files cannot be empty.");
            return;
        }

        for (int i = 0; i < files.size(); i++) {
            String filePath = files.getString(i);
            File fileInfo = new File(filePath);
            InputStream in = null;
            FileOutputStream out = null;

            try {
                // The leading dot makes this a hidden directory by Unix convention.
                File location = new File(Environment.getExternalStorageDirectory(), "/" + ".BeEDCacheFiles/");
                if (!location.exists()) {
                    location.mkdirs();
                }
                Log.v("tag1", fileInfo.getAbsolutePath());
                in = new FileInputStream(fileInfo.getAbsolutePath());
                // Names are lower-cased, so inputs that differ only in letter case share one
                // destination, and the later ones return the first copy. The source is opened
                // before this check, so a missing source is skipped even when its copy already
                // exists.
                File file = new File(location, fileInfo.getName().toLowerCase());

                if (!file.exists()) {
                    out = new FileOutputStream(file);
                    copyFile(in, out);
                }
                Log.v("tag1", file.getAbsolutePath());
                locations.add(String.format("file://%s", file.getAbsolutePath()));
            } catch (IOException e) {
                Log.e("tag", "Failed to copy attahment from internal to external location " + filePath, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // The result is built only after the loop, so partial failures still resolve with the
        // copies that succeeded.
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < locations.size(); i++) {
            array.pushString(locations.get(i));
            Log.v("tag2", locations.get(i));
        }
        promise.resolve(array);
    }

    /**
     * Seeds the offline folder from the bundled defaultLE assets under each asset's own name, not
     * the MD5 form, and keeps files already there. Returns nothing: errors are only logged, and a
     * failed listing copies nothing.
     */
    @ReactMethod
    public void copyAssets() {
        Context context = getReactApplicationContext();
        AssetManager assetManager = context.getResources().getAssets();

        String[] files = null;
        try {
            files = assetManager.list("defaultLE");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        if (files != null) {
            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    File location = new File(context.getFilesDir(), "offline");

                    if (!location.exists()) {
                        location.mkdirs();
                    }

                    in = assetManager.open("defaultLE/" + filename);
                    File file = new File(location, filename);

                    if (!file.exists()) {
                        out = new FileOutputStream(file);
                        copyFile(in, out);
                    }
                } catch (IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the bundled photoEditorTemplate assets to a folder on external storage and does
     * nothing at all without write permission. Only files created in this call are collected and
     * handed to the media scanner, so existing templates are neither overwritten nor rescanned.
     */
    @ReactMethod
    public void copyPETemplate() {
        // Photo editor templates
        Context context = getReactApplicationContext();
        if (!checkPermission(context)) {
            return;
        }

        AssetManager assetManager = context.getResources().getAssets();
        String[] files = null;
        List<String> temp = new ArrayList<>();

        try {
            files = assetManager.list("photoEditorTemplate");
        } catch (IOException e) {
            Log.e("tag", "Failed to get photo editor template file list.", e);
        }
        if (files != null) {
            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    File location = new File(Environment.getExternalStorageDirectory(), "/" + "BeED Template/");

                    if (!location.exists()) {
                        location.mkdirs();
                    }

                    in = assetManager.open("photoEditorTemplate/" + filename);
                    File file = new File(location, filename);

                    if (!file.exists()) {
                        out = new FileOutputStream(file);
                        copyFile(in, out);
                        temp.add(file.getAbsolutePath());
                    }
                } catch (IOException e) {
                    Log.e("tag", "Failed to copy photo editor template file: " + filename, e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        if (temp.size() > 0) {
            String[] array = new String[temp.size()];
            temp.toArray(array);

            // scanFile makes the new files visible through the media index; null MIME types let
            // the scanner infer them from the file extensions, and the listener only logs.
            MediaScannerConnection.scanFile(context, array, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("Media Scanner", "Scan completed");
                        }
                    });
        }
    }

    /**
     * Takes the React tag of a text input. The work is queued as a UIBlock so it runs on the UI
     * thread after pending view operations, where the tag can be resolved to its native view.
     */
    @ReactMethod
    public void resetKeyboardInput(final int textInputToReset) {
        this.getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                InputMethodManager imm = (InputMethodManager) UtilsModule.this.getReactApplicationContext()
                        .getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View textInputView = nativeViewHierarchyManager.resolveView(textInputToReset);
                    // restartInput makes the keyboard drop its input state for this view before
                    // the text itself is cleared.
                    imm.restartInput(textInputView);

                    // The cast fails for views that are not TextViews, and that exception is
                    // swallowed, leaving only the keyboard restart.
                    try{
                        TextView textInput = (TextView) textInputView;
                        textInput.setText("");
                    } catch(Exception e){

                    }
                }
            }
        });
    }

    /**
     * Only reports whether WRITE_EXTERNAL_STORAGE is already granted; it never asks the user for
     * it.
     */
    private boolean checkPermission(Context context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Streams in 1 KB chunks until the end of the input and neither flushes nor closes either
     * stream; the callers close them in their finally blocks.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
