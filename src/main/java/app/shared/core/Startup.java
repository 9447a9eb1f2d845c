/*
 * Creates the app's four notification channels at startup: two for new posts, at high and default
 * importance, a general channel, and a low-importance silent channel named from a string resource.
 */
package app.shared.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.quarerio.tv.R;

import app.feed.core.util.PlatformUtils;
import app.shared.core.notification.NotificationHelper;

public class Startup {

    /** Creates the notification channels that the app posts to. */
    public static void init(Context context) {
        // Channels exist only from Android 8.0 on; earlier versions post without them.
        if (!PlatformUtils.isAtLeastOreo())
            return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists doesn't reset its importance, so this can run
        // at every launch.
        manager.createNotificationChannel(new NotificationChannel("new_posts_channel_high",
                "New posts (heads-up)", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("new_posts_channel_default",
                "New posts", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(NotificationHelper.CHANNEL_GENERAL,
                "General", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(
                context.getString(R.string.notification_channel_one_signal_silent),
                "Silent", NotificationManager.IMPORTANCE_LOW));
    }
}
