/*
 * Robolectric tests of AppDatabase through the repository the application hands out, each starting
 * from a cleared singleton. Database calls run on a separate single-thread executor because Room
 * rejects main-thread queries. Readiness is polled with the main looper idled between checks. The
 * first test seeds a feed and an entry, reads both back and then reopens the existing file. The
 * second test covers removing entries whose source is missing and moving entries between media
 * cache states.
 */
package com.quarerio.tv.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quarerio.tv.MyApplication;

import app.feed.core.data.model.FeedEntry;
import app.shared.core.data.EntryRepository;
import app.shared.core.data.model.Feed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The app's one database, and the repository rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        AppDatabase.instance = null;
    }

    /**
     * Each call creates a new executor and blocks on the result; a failing task surfaces as an
     * ExecutionException.
     */
    private static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static FeedEntry entry(long sourceId, String url, int cacheStatus) {
        // Builds an entry with the given source, URL and cache status, a title made from the URL
        // and publish time 1000.
        return new FeedEntry(0, sourceId, "Title " + url, "", "", 1000, url, "", "", "", 0, 0, cacheStatus);
    }

    private static void awaitReady(AppDatabase db) throws Exception {
        // Waits up to 100 rounds of 20 ms, about two seconds, for readyState to get any value,
        // then requires that value to be true.
        for (int i = 0; i < 100 && db.readyState.getValue() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, db.readyState.getValue());
    }

    @Test
    public void saveAllThenRepositoryReadsBack() throws Exception {
        Feed feed = new Feed();
        feed.id = 3;
        EntryRepository repository = offMain(() -> {
            EntryRepository created = app.getDataRepository();
            // saveAll takes the database as an argument, so the seed goes into the repository's
            // own instance.
            AppDatabase.saveAll(created.database, Collections.singletonList(feed),
                    Collections.singletonList(entry(8, "https://a.example/1", 0)));
            return created;
        });
        awaitReady(repository.database);

        assertEquals(3, offMain(repository::getFeeds).get(0).id);
        assertEquals("https://a.example/1", offMain(() -> repository.getEntryByUrl(8, "https://a.example/1")).url);

        // A later start finds the file and is ready at once, off the main thread too
        AppDatabase.instance = null;
        // With the singleton cleared, a new AppDatabase opens over the file that the first open
        // created.
        awaitReady(offMain(() -> app.getDataRepository().database));
    }

    @Test
    public void staleEntriesAndMediaStates() throws Exception {
        EntryRepository repository = app.getDataRepository();
        List<String> left = offMain(() -> {
            // The source row is written with raw SQL so that entries of source 1 have a parent and
            // survive the stale cleanup, while source 9 has none.
            repository.database.getOpenHelper().getWritableDatabase()
                    .execSQL("INSERT INTO sources (id, feed_id, url, type) VALUES (?, ?, ?, ?)",
                            new Object[]{1, 1, "https://a.example/rss", 1});
            repository.insertEntries(Arrays.asList(entry(1, "https://a.example/flagged", 2),
                    entry(1, "https://a.example/cleared", 3), entry(9, "https://gone.example/1", 0)));
            // Removes the source 9 entry, because its source id matches no row in sources.
            repository.clearStaleEntries();
            // The assertions below expect the status 2 entry to end at 0 and the status 3 entry at
            // 1. That leaves only the flagged URL at 0, since the status 0 entry of source 9 is
            // already gone.
            repository.updateFlaggedMediaFiles(0, repository.getFlaggedMediaFiles());
            repository.updateClearedMediaFiles(1, repository.getClearedMediaFiles());
            return repository.database.getEntryDao().getUrlsByCacheStatus(0);
        });

        assertEquals(Collections.singletonList("https://a.example/flagged"), left);
        assertEquals(0, (int) offMain(() -> repository.countByUrl(9, "https://gone.example/1")));
        assertEquals(1, offMain(() -> repository.getEntryByUrl(1, "https://a.example/cleared")).cacheStatus);
    }
}
