/*
 * Robolectric test that lets the app be created from its manifest and then checks what that start
 * leaves behind. It checks three fields of v1 and follows AppLifecycleObserver's foreground flag
 * while a real activity goes through setup and then through pause and stop.
 */
package com.quarerio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.quarerio.tv.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import g.g.v1;

/** The app Robolectric creates from the manifest starts its pieces. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void onCreateRegistersObserverAndStartsPushSdk() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

        assertEquals("00000000-0000-0000-0000-000000000000", v1.appId);
        assertEquals("000000000000", v1.googleProjectNumber);
        // The handler must be the app's own nested type, not just any non-null value.
        assertTrue(v1.openedHandler instanceof MyApplication.NotificationOpenedHandler);

        // The host creates the manifest's startup provider, which attaches ProcessLifecycleOwner
        Robolectric.setupContentProvider(InitializationProvider.class);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() runs create, start and resume, which moves the process lifecycle to started.
        assertTrue(AppLifecycleObserver.isInForeground);

        activity.pause().stop();
        // ProcessLifecycleOwner reports the background only after a short delay posted on the main
        // looper, so the looper is advanced a full second before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AppLifecycleObserver.isInForeground);
    }
}
