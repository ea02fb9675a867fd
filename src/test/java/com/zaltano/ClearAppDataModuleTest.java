/*
 * Checks that clearAndroidAppData, reached through JsHost, asks the ActivityManager to clear the
 * app's user data, which Robolectric's shadow records as a flag.
 */
package com.zaltano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClearAppDataModuleTest {

    @Test
    public void clearAndroidAppDataAsksActivityManagerToWipeTheApp() {
        new JsHost().getNativeModule(ClearAppDataModule.class).clearAndroidAppData();
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only this shadow flag is checked; the app's files are not inspected.
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared());
    }
}
