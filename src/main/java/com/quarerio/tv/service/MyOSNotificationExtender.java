/*
 * Restyles the notification builder that the superclass passes in: it moves it to the silent
 * channel named by a string resource, sets the small icon, and tints it with the helper's accent
 * color.
 */
package com.quarerio.tv.service;

import com.quarerio.tv.R;

import app.shared.core.notification.NotificationHelper;

import androidx.core.app.NotificationCompat;

import g.g.c0;

public class MyOSNotificationExtender extends c0 {
    @Override
    public NotificationCompat.Builder a(NotificationCompat.Builder builder) {
        NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
        builder.setChannelId(getString(R.string.notification_channel_one_signal_silent));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(notificationHelper.getAccentColor());
        return builder;
    }
}
