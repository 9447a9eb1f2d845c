/*
 * Robolectric tests of NotificationWorker, of the broadcast behind its Open action, and of
 * MyOSNotificationExtender. runWorker gives the worker a payload with a title, a message and a
 * launchURL, runs doWork directly and returns the single notification it posted. The tests check
 * that the tap goes to SplashScreen with the URL, and that the action is the CTA broadcast
 * carrying the URL. They also check that sending the action starts a view of the URL and removes
 * the notification. The last test checks that the extender's result has the expected channel, icon
 * and colour.
 */
package com.quarerio.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.quarerio.tv.R;
import com.quarerio.tv.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Executors;

/** The notification worker, its action's receiver and the push notification extender. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static final String URL = "https://news.example/live";

    /**
     * The application context, shared by the worker and the notification manager shadow.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(context.getSystemService(NotificationManager.class));

    private Notification runWorker() {
        Data payload = new Data.Builder().putString("title", "Breaking")
                .putString("message", "Read all about it").putString("launchURL", URL).build();
        // TestWorkerBuilder creates the worker without going through WorkManager scheduling, so
        // doWork runs on the test thread.
        NotificationWorker worker = TestWorkerBuilder.from(context, NotificationWorker.class,
                Executors.newSingleThreadExecutor()).setInputData(payload).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertEquals(1, notifications.size());
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void workerPostsPayloadWithTapAndAction() {
        Notification notification = runWorker();

        assertEquals("Breaking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read all about it", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads back the Intent that Robolectric recorded inside the PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals(URL, tap.getStringExtra("launchURL"));
        // The only action added sits at index 0, and it is a broadcast rather than an activity
        // start.
        Intent action = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.quarerio.tv.service.CTA", action.getAction());
        assertEquals(URL, action.getStringExtra("launchURL"));
    }

    @Test
    public void actionOpensUrlAndCancelsNotification() throws Exception {
        // send() delivers the broadcast, and idling the main looper lets the receiver run before
        // the checks.
        runWorker().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());
        // An empty list means the notification was removed while the action was handled.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void extenderStylesPushNotification() {
        // setupService creates the service and runs its onCreate, so it has a working context.
        MyOSNotificationExtender extender = Robolectric.setupService(MyOSNotificationExtender.class);

        Notification notification = extender.a(new NotificationCompat.Builder(context, "push")).build();

        // The expected icon and colour are the ones NotificationHelper.applyDefaults sets, and the
        // channel comes from a string resource.
        assertEquals(context.getString(R.string.notification_channel_one_signal_silent), notification.getChannelId());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(context, R.color.colorAccent), notification.color);
    }
}
