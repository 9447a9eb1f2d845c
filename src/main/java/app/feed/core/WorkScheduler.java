/*
 * Registers the app's periodic feed sync with WorkManager: FeedPeriodicSyncWorker runs every 15
 * minutes, or at the platform minimum if that is longer, and only while a network is connected.
 * Because of the unique name and the KEEP policy, calling this at every start leaves an already
 * scheduled job and its timing untouched.
 */
package app.feed.core;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.quarerio.tv.service.FeedPeriodicSyncWorker;

import java.util.concurrent.TimeUnit;

public class WorkScheduler {

    /** Enqueues the unique periodic feed sync, keeping one that is already there. */
    public static void scheduleWork(Context context) {
        // Periodic work may not run more often than every 15 minutes
        long minimalInterval = PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS;
        long intervalMinutes = 15L;
        // Guards against a larger minimum: if it were 20 minutes, intervalMinutes would become 20.
        if (TimeUnit.MINUTES.toMillis(15) < minimalInterval)
            intervalMinutes = TimeUnit.MILLISECONDS.toMinutes(minimalInterval);

        PeriodicWorkRequest.Builder syncJob =
                new PeriodicWorkRequest.Builder(FeedPeriodicSyncWorker.class, intervalMinutes, TimeUnit.MINUTES);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        syncJob.setConstraints(constraints);
        // The tag lets the job be found or cancelled by tag as well as by its unique name.
        syncJob.addTag("tag_periodic_refresh_work");
        PeriodicWorkRequest periodicWork = syncJob.build();

        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueueUniquePeriodicWork("periodic_refresh_work_name",
                ExistingPeriodicWorkPolicy.KEEP, periodicWork);
    }
}
