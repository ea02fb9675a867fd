/*
 * Robolectric tests for the utility module's file, download, asset and keyboard methods, called
 * directly with JsHost promises. Downloads run against a loopback HttpServer and are awaited
 * because they settle off the test thread. Path lookups run against DataProvider, a content
 * provider registered under two authorities that echoes each query back as its _data value.
 */
package com.zaltano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.UIManagerModule;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsModuleTest {
    private final JsHost host = new JsHost();
    private final UtilsModule utils = host.getNativeModule(UtilsModule.class);
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates any missing parent folders first, so nested paths such as tmp/a.png can be written.
     */
    private File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadFileKeepsAnOfflineCopyThatThePathLookupsFind() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "lesson".getBytes(StandardCharsets.UTF_8);
            // Only the lesson path and the cut path get 200; every other path, such as gone.pdf,
            // gets 404.
            String path = exchange.getRequestURI().getPath();
            // "/cut.pdf" promises more bytes than it sends, as a download cut off partway.
            exchange.sendResponseHeaders(path.equals("/files/lesson.pdf") || path.equals("/cut.pdf") ? 200 : 404,
                    path.equals("/cut.pdf") ? 100 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String url = base + "/files/lesson.pdf";
            JsHost.JsPromise before = new JsHost.JsPromise();
            utils.getOfflineFilePathFromUrl(url, before);
            // Before any download, the offline lookup resolves with the URL unchanged.
            assertEquals(url, before.resolved.value);

            // await keeps idling the main looper until the download settles, for up to 400 rounds
            // of 25 ms.
            JsHost.JsPromise download = new JsHost.JsPromise().await(p -> utils.downloadFile(url, p));
            File file = new File((String) download.resolved.value);
            // The copy goes into the offline folder under the app's files directory, and its name
            // ends with the URL's file name.
            assertEquals(new File(app.getFilesDir(), "offline"), file.getParentFile());
            assertTrue(file.getName().endsWith("lesson.pdf"));
            assertEquals("lesson", read(file));
            JsHost.JsPromise offline = new JsHost.JsPromise();
            utils.getOfflineFilePathFromUrl(url, offline);
            // After the download the plain lookup gives a file URI, and the relative lookup gives
            // the bare absolute path.
            assertEquals("file://" + file.getAbsolutePath(), offline.resolved.value);
            JsHost.JsPromise relative = new JsHost.JsPromise();
            utils.getOfflineRelativeFilePathFromUrl(url, relative);
            assertEquals(file.getAbsolutePath(), relative.resolved.value);
            JsHost.JsPromise sameName = new JsHost.JsPromise();
            // A different URL ending in the same file name is not matched, so the lookup keys on
            // more than the last path segment.
            utils.getOfflineFilePathFromUrl(base + "/old/lesson.pdf", sameName);
            assertEquals(base + "/old/lesson.pdf", sameName.resolved.value);

            JsHost.JsPromise missing = new JsHost.JsPromise().await(p -> utils.downloadFile(base + "/gone.pdf", p));
            // The 404 rejects with the server's reason phrase as its message.
            assertEquals("Not Found", missing.rejected.map().getString("message"));
            JsHost.JsPromise cut = new JsHost.JsPromise().await(p -> utils.downloadFile(base + "/cut.pdf", p));
            // The cut response rejects exactly once, and no offline copy is left to find: the
            // lookup below returns the URL.
            assertEquals(1, cut.rejected.calls);
            JsHost.JsPromise partial = new JsHost.JsPromise();
            utils.getOfflineFilePathFromUrl(base + "/cut.pdf", partial);
            assertEquals(base + "/cut.pdf", partial.resolved.value);
            // A string that is not a URL rejects too.
            JsHost.JsPromise malformed = new JsHost.JsPromise().await(p -> utils.downloadFile("no url", p));
            assertEquals(1, malformed.rejected.calls);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Serves one row whose _data tells which URI and selection it was asked for.
     */
    public static class DataProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            // With selection arguments the row reads path|selection|first argument, for example
            // /external/images/media|_id=?|12; without them it is just the URI path.
            cursor.addRow(new Object[]{uri.getPath() + (selectionArgs == null ? "" : "|" + selection + "|" + selectionArgs[0])});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Object filePath(String url) {
        JsHost.JsPromise promise = new JsHost.JsPromise();
        utils.getFilePath(url, promise);
        return promise.resolved.value;
    }

    @Test
    public void getFilePathFindsThePathBehindAUri() {
        host.resume();
        Robolectric.setupContentProvider(DataProvider.class, "com.zaltano.files");
        // The media authority receives the MediaStore collection queries, since those collection
        // URIs live under it.
        Robolectric.setupContentProvider(DataProvider.class, "media");
        assertEquals("/sdcard/a.mp3", filePath("file:///sdcard/a.mp3"));
        // This authority is not one of the special cases, so the default branch queries the URI
        // itself and gets /row/7 back.
        assertEquals("/row/7", filePath("content://com.zaltano.files/row/7"));
        // The document id image:12 selects the images collection with _id=? and 12, which the
        // provider echoes.
        assertEquals("/external/images/media|_id=?|12",
                filePath("content://com.android.providers.media.documents/document/image%3A12"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/a.mp3").getPath(),
                filePath("content://com.android.externalstorage.documents/document/primary%3AMusic%2Fa.mp3"));
        // No provider is registered for this authority, so the query returns no cursor and the
        // path is null.
        assertNull(filePath("content://com.zaltano.nobody/row/7"));
    }

    @Test
    public void getFileSizeAndDeleteFile() throws IOException {
        File file = write(new File(app.getCacheDir(), "size.txt"), "12345");
        JsHost.JsPromise size = new JsHost.JsPromise();
        utils.getFileSize(file.getPath(), size);
        // Five ASCII bytes give a size of 5, resolved as an Integer.
        assertEquals(5, size.resolved.value);

        // Deleting twice resolves true and then false, because the file is gone after the first
        // call.
        for (boolean deleted : new boolean[]{true, false}) {
            JsHost.JsPromise delete = new JsHost.JsPromise();
            utils.deleteFile(file.getPath(), delete);
            assertEquals(deleted, delete.resolved.value);
        }
        JsHost.JsPromise missing = new JsHost.JsPromise();
        utils.getFileSize(file.getPath(), missing);
        // Asking for the size of a missing file rejects with this message.
        assertEquals("File does not exists.", missing.rejected.map().getString("message"));
    }

    @Test
    public void cleanUpTmpDirectoryDeletesTheGivenFilesOnly() throws IOException {
        File path = write(new File(app.getCacheDir(), "tmp/a.png"), "a");
        File uri = write(new File(app.getCacheDir(), "tmp/b c.png"), "b");
        File kept = write(new File(app.getCacheDir(), "tmp/c.png"), "c");
        // The list mixes a plain path with a file URI whose unencoded name holds a space; both
        // files are deleted, and the unlisted c.png stays.
        utils.cleanUpTmpDirectory(JavaOnlyArray.of(path.getPath(), "file://" + uri.getPath()));
        assertFalse(path.exists());
        assertFalse(uri.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void copyAssetsToExternalStorageNeedsThePermission() throws IOException {
        File first = write(new File(app.getCacheDir(), "Photo.PNG"), "first");
        File second = write(new File(app.getCacheDir(), "Notes.txt"), "second");
        JsHost.JsPromise denied = new JsHost.JsPromise();
        utils.copyAssetsToExternalStorage(JavaOnlyArray.of(first.getPath()), denied);
        // Without WRITE_EXTERNAL_STORAGE the call rejects once.
        assertEquals(1, denied.rejected.calls);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JsHost.JsPromise copied = new JsHost.JsPromise();
        utils.copyAssetsToExternalStorage(JavaOnlyArray.of(first.getPath(), second.getPath()), copied);
        ReadableArray uris = (ReadableArray) copied.resolved.value;
        File cache = new File(Environment.getExternalStorageDirectory(), ".BeEDCacheFiles");
        // Copies go to the hidden cache folder on external storage under lowercased names, so
        // Photo.PNG becomes photo.png, and the first resolved URI is that copy's file URI.
        assertEquals("file://" + new File(cache, "photo.png").getAbsolutePath(), uris.getString(0));
        assertEquals("second", read(new File(cache, "notes.txt")));
    }

    @Test
    public void copyAssetsKeepsFilesAlreadyOffline() throws IOException {
        // copyAssets copies the default_le.png asset into the offline folder byte for byte.
        File copy = new File(app.getFilesDir(), "offline/default_le.png");
        utils.copyAssets();
        assertArrayEquals(Files.readAllBytes(copy.toPath()),
                app.getAssets().open("defaultLE/default_le.png").readAllBytes());

        write(copy, "mine");
        // A second run leaves an existing copy alone, so a file already offline is not
        // overwritten.
        utils.copyAssets();
        assertEquals("mine", read(copy));
    }

    @Test
    public void copyPETemplateCopiesAndScansOnlyWithThePermission() {
        File template = new File(Environment.getExternalStorageDirectory(), "BeED Template/template.png");
        utils.copyPETemplate();
        // Without the permission nothing is written; with it the template is copied and its
        // absolute path is handed to the media scanner.
        assertFalse(template.exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        utils.copyPETemplate();
        assertTrue(template.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(template.getAbsolutePath()));
    }

    @Test
    public void resetKeyboardInputEmptiesTheTextInput() {
        EditText input = new EditText(app);
        input.setText("typed");
        UIManagerModule uiManager = host.getNativeModule(UIManagerModule.class);
        // The EditText becomes root view 11 inside a queued UI block, so it exists only once the
        // blocks are dispatched.
        uiManager.addUIBlock(hierarchy -> hierarchy.addRootView(11, input));
        utils.resetKeyboardInput(11);
        // Dispatching flushes the queued UI blocks in order, so the root-view block queued first
        // runs before the reset; the looper is then idled for any work posted to the main thread.
        uiManager.getUIImplementation().dispatchViewUpdates(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", input.getText().toString());
    }
}
