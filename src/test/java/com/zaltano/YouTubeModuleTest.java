/*
 * Checks that YouTubeModule.openVideo, taken from a JsHost, first starts a view of the vnd.youtube
 * form of a watch URL, and starts the plain URL instead once no activity can handle that form.
 */
package com.zaltano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YouTubeModuleTest {

    @Test
    public void openVideoOpensTheAppOrElseTheUrl() {
        YouTubeModule youTube = new JsHost().getNativeModule(YouTubeModule.class);
        Application app = RuntimeEnvironment.getApplication();
        String url = "https://www.youtube.com/watch?v=dQw4w9WgXcQ";

        youTube.openVideo(url);
        // Robolectric records the started intent without resolving it, so the first call's
        // vnd.youtube intent is expected to carry the id that follows v= in the URL.
        assertEquals("vnd.youtube://dQw4w9WgXcQ", shadowOf(app).getNextStartedActivity().getDataString());

        // With activity checks on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent that no registered activity resolves, so the vnd.youtube intent now fails.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "Browser";
        // Only the https view intent gets a handler, so the second call must fall back to the
        // plain URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        youTube.openVideo(url);
        assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
