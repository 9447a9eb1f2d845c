/*
 * Background worker that passes its input data to the notification helper, which builds and shows
 * a notification from that payload.
 */
package com.quarerio.tv.service;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.shared.core.notification.NotificationHelper;

public class NotificationWorker extends Worker {

    public Context context;

    public NotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Any exception while showing the notification is swallowed, and the work still reports
        // success, so WorkManager does not retry a failed display.
        try {
            Data payload = getInputData();
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.showNotification(payload);
        } catch (Exception ignored) {}
        return ListenableWorker.Result.success();
    }
}
