package com.quarerio.tv.service;

import com.quarerio.tv.R;

import app.common.core.util.NotificationHelper;

import f.i.e.j_2;

import g.g.c0;

public class MyOSNotificationExtender extends c0 {
    /**
     * Changes the given builder in place and returns that same instance.
     */
    @Override
    public j_2 a(j_2 builder) {
        NotificationHelper nu = new NotificationHelper(getApplicationContext());
        builder.I = getString(R.string.notification_channel_one_signal_silent);
        builder.O.icon = R.drawable.ic_notification;
        builder.C = nu.getAccentColor();
        return builder;
    }
}
