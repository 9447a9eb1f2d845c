/*
 * Robolectric tests of the app's launcher activity, found through the package's launch intent
 * rather than named directly. Each test clears the database singleton, installs a WorkManager that
 * runs work on the calling thread, then taps the icon and waits for whatever activity the splash
 * starts. The first test seeds a feed and stale preferences, then checks that the splash resets
 * them, writes the settings defaults, enqueues the periodic sync as unique work and opens
 * MainActivity. The second test checks that a launchURL extra makes the splash open a view of that
 * URL instead.
 */
package com.quarerio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quarerio.tv.db.AppDatabase;
import com.quarerio.tv.ui.activities.MainActivity;

import app.shared.core.data.model.Feed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/** The launcher's splash resets state, schedules the feed sync and opens the next screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Clearing the static singleton makes each test open the database anew instead of reusing
        // one left by an earlier test in the same process.
        AppDatabase.instance = null;
        // Replaces WorkManager with a test instance whose executor runs work on the calling
        // thread, so enqueued work and its info can be read back right away.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Starts the launcher activity as a tap on the app's icon does, and returns what it opens. */
    private Intent tapIcon(String launchURL) throws Exception {
        // Uses the manifest's launcher entry, so the test follows whichever activity is marked as
        // the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launchURL != null)
            launch.putExtra("launchURL", launchURL);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        // The handoff may finish on another thread, so the loop drains the main looper and polls
        // for up to 200 rounds of 25 ms, about five seconds, before failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null)
                return started;
            Thread.sleep(25);
        }
        throw new AssertionError("the splash opened nothing");
    }

    @Test
    public void resetsStateSchedulesSyncAndOpensMain() throws Exception {
        Feed feed = new Feed();
        feed.id = 5;
        // Room rejects queries on the main thread, so the seed runs on another thread, and get()
        // waits for it to finish.
        Executors.newSingleThreadExecutor().submit(() -> AppDatabase.saveAll(
                app.getDataRepository().database, Collections.singletonList(feed), Collections.emptyList())).get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so both values are in place before the splash reads them.
        prefs.edit().putBoolean("feed_enabled_5", true).putString("last_url", "https://a.example/").commit();

        Intent opened = tapIcon(null);

        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The default passed here is true, so reading false proves the splash stored false rather
        // than leaving the key absent.
        assertFalse(prefs.getBoolean("feed_enabled_5", true));
        assertEquals("", prefs.getString("last_url", null));
        assertEquals(R.id.nav_all_items, prefs.getInt("selected_nav_item", 0));
        assertTrue(prefs.getBoolean("loaded", false));
        // Nothing in this test stores this key, so its presence shows the settings defaults were
        // written.
        assertEquals("500", prefs.getString("items_storage_limit", null));
        List<WorkInfo> work = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("periodic_refresh_work_name").get();
        // Exactly one entry shows the periodic sync was enqueued once under its unique name, with
        // its tag.
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains("tag_periodic_refresh_work"));
    }

    @Test
    public void launchUrlIsOpenedInstead() throws Exception {
        Intent opened = tapIcon("https://news.example/post/1");

        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertNotNull(opened.getData());
        assertEquals("https://news.example/post/1", opened.getData().toString());
    }
}
