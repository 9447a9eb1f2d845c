/*
 * Handles the notification call-to-action broadcast: it opens the launchURL extra as a view
 * intent, then cancels the notification whose id came with it.
 */
package com.quarerio.tv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.shared.core.notification.NotificationHelper;

public class ActionReceiver extends BroadcastReceiver {

    public ActionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If parsing or starting the activity throws, the catch skips the cancel and the
        // notification stays.
        try {
            // Broadcasts with no extras, or with any other action, are ignored.
            if ((intent != null) && (intent.getExtras() != null) && ("com.quarerio.tv.service.CTA".equals(intent.getAction()))) {
                String launchURL = intent.getStringExtra("launchURL");
                // A missing id reads as 0, and notification 0 is then cancelled.
                int notificationId = intent.getIntExtra("notificationId", 0);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(launchURL));
                // NEW_TASK is needed because a receiver's context is not an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                NotificationHelper notificationHelper = new NotificationHelper(context);
                notificationHelper.cancel(notificationId);
            }
        } catch (Exception ignored) {
        }
    }
}
