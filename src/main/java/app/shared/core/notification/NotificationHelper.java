/*
 * Wraps a Context to build, post and cancel notifications through NotificationManager, giving each
 * one the app's small icon, accent colour, auto-cancel and a tap that launches SplashScreen. Ids
 * come from one counter shared across the process, so two posts in the same process never reuse an
 * id and never replace each other. A work payload becomes a notification on the general channel.
 * When the payload carries a launchURL, both the tap and an added Open action carry that URL. The
 * action is sent as a broadcast and also holds the notification id, which its receiver can use to
 * cancel the notification.
 */
package app.shared.core.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;

import com.quarerio.tv.R;
import com.quarerio.tv.SplashScreen;

import java.util.concurrent.atomic.AtomicInteger;

/** Builds, posts and cancels the app's notifications. */
public class NotificationHelper extends ContextWrapper {

    /** The channel of notifications that come as a work payload. */
    public static final String CHANNEL_GENERAL = "general_channel";

    /**
     * Seeded from the clock in seconds, taken modulo 1,000,000, plus 2000, so the seed lies
     * between 2000 and 1,001,999 and differs between process starts. Example: 1,234,567,890
     * seconds gives 567,890 + 2000 = 569,890, and the first id handed out is 569,891.
     */
    private static final AtomicInteger nextId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1_000_000) + 2000);

    public final Context context;

    public NotificationHelper(Context context) {
        super(context);
        this.context = context;
    }

    /** Small icon, accent colour, auto-cancel, and a tap that opens the app. */
    public NotificationCompat.Builder applyDefaults(NotificationCompat.Builder builder) {
        // The tap set here uses request code 0 and no URL; showNotification(Data) replaces it when
        // the payload has a URL.
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setColor(getAccentColor())
                .setAutoCancel(true)
                .setContentIntent(openApp(0, null));
    }

    private PendingIntent openApp(int requestCode, String launchURL) {
        // CLEAR_TOP removes any activities above an existing SplashScreen in its task, instead of
        // stacking a new copy on top.
        Intent intent = new Intent(this, SplashScreen.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (launchURL != null)
            intent.putExtra("launchURL", launchURL);
        // PendingIntents whose Intents differ only in extras count as the same one, so the request
        // code is what keeps each URL-bearing tap separate. UPDATE_CURRENT refreshes the extras of
        // a matching PendingIntent, and IMMUTABLE stops the receiver from filling in fields.
        return PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void postNotification(int id, android.app.Notification notification) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
    }

    /** Posts under a new id and returns it. */
    public int showNotification(NotificationCompat.Builder builder) {
        // incrementAndGet is atomic, so callers on different threads each get a different id.
        int id = nextId.incrementAndGet();
        postNotification(id, builder.build());
        return id;
    }

    /**
     * Posts the notification of a work payload: "title", "message" and an optional "launchURL"
     * that a tap, or its action, opens.
     */
    public int showNotification(Data payload) {
        // This one id names the notification and is also the request code of both its tap and its
        // action, which keeps each payload's PendingIntents apart from those of other payloads.
        int id = nextId.incrementAndGet();
        String launchURL = payload.getString("launchURL");
        NotificationCompat.Builder builder = applyDefaults(new NotificationCompat.Builder(this, CHANNEL_GENERAL))
                .setContentTitle(payload.getString("title"))
                .setContentText(payload.getString("message"));
        // isEmpty treats null and an empty string alike, and both leave the default tap from
        // applyDefaults with no action added.
        if (!TextUtils.isEmpty(launchURL)) {
            // setPackage limits the broadcast to this app's receivers. The extras give the
            // receiver the URL to open and the id to cancel.
            Intent action = new Intent("com.quarerio.tv.service.CTA")
                    .setPackage(getPackageName())
                    .putExtra("launchURL", launchURL)
                    .putExtra("notificationId", id);
            builder.setContentIntent(openApp(id, launchURL))
                    .addAction(0, getString(R.string.open), PendingIntent.getBroadcast(this, id, action,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        postNotification(id, builder.build());
        return id;
    }

    public int getAccentColor() {
        return ContextCompat.getColor(this, R.color.colorAccent);
    }

    public void cancel(int id) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id);
    }
}
