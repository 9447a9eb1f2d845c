/*
 * Drives YoutubeTypeSyncWorker under Robolectric against a MockWebServer that takes the place of
 * the YouTube API base URL, seeding youtube_type with raw SQL and reading tables back as flat
 * strings. Every database call and every doWork run goes through bg, so none of them runs on the
 * test thread, which Robolectric treats as the main thread, where Room refuses database access by
 * default. The page tests queue one listing body and then one details body per run, in the order
 * the worker requests them. The type test uses a dispatcher instead, so it does not depend on the
 * order of requests.
 */
package com.quarerio.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestWorkerBuilder;

import com.quarerio.tv.MyApplication;
import com.quarerio.tv.db.AppDatabase;

import app.common.core.util.DateUtils;
import app.common.core.util.YoutubeUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTypeSyncWorkerTest {

    /**
     * Epoch milliseconds that parseDate gives for the publishedAt value used by details. A video
     * row holds this value right after the raw publishedAt string.
     */
    private static final long T = 1704164645000L;
    /**
     * As a JUnit rule, the server starts before each test and shuts down after it, so queued
     * responses and recorded requests never carry over between tests.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    private MyApplication app;
    private AppDatabase db;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Must run before the repository's database is read below, and apiBaseUrl must be set
        // before the worker builds any request URL.
        AppDatabase.instance = null;
        YoutubeUtils.apiBaseUrl = server.url("/").toString();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        db = app.getDataRepository().database;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Submits c to a new single-thread executor and blocks until it finishes; a failure inside c
     * is rethrown wrapped in an ExecutionException.
     */
    private static <V> V bg(Callable<V> c) throws Exception {
        return Executors.newSingleThreadExecutor().submit(c).get();
    }

    private void types(String values) throws Exception {
        // The values text is appended verbatim, so callers pass ready SQL tuples such as "('UC1',
        // 1, 0)".
        bg(() -> { db.getOpenHelper().getWritableDatabase().execSQL("INSERT INTO youtube_type (unique_id, is_channel, position) VALUES " + values); return null; });
    }

    /**
     * Joins the cells of a row with '|' and ends each row with ';'. Two rows (1,a) and (2,b) give
     * "1|a;2|b;", an empty result gives "", and a null cell appears as "null".
     */
    private String rows(String sql) throws Exception {
        return bg(() -> {
            StringBuilder sb = new StringBuilder();
            try (Cursor c = db.getOpenHelper().getReadableDatabase().query(sql)) {
                while (c.moveToNext()) {
                    for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "|" : "").append(c.getString(i));
                    sb.append(';');
                }
            }
            return sb.toString();
        });
    }

    /**
     * Calls doWork directly on a bg thread and returns its Result, with no WorkManager scheduling
     * or retries.
     */
    private Result run(Data.Builder input) throws Exception {
        return bg(TestWorkerBuilder.from(app, YoutubeTypeSyncWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(input.build()).build()::doWork);
    }

    /**
     * id 1 matches the "_1" suffix of the preference keys the tests set and check.
     */
    private Data.Builder page(String uniqueId, boolean isChannel, boolean loadMore) {
        return new Data.Builder().putInt("id", 1).putString("unique_id", uniqueId)
                .putBoolean("is_channel", isChannel).putBoolean("is_load_more", loadMore);
    }

    private static MockResponse json(String body) {
        // Lets the JSON be written with single quotes and no escaping, so no value passed in may
        // contain an apostrophe.
        return new MockResponse().setBody(body.replace('\'', '"'));
    }

    private void reply(String... bodies) {
        for (String b : bodies) server.enqueue(json(b));
    }

    /**
     * A one-item videos response whose publishedAt and channelTitle are fixed and whose thumbnail
     * URL ends with the video id.
     */
    private static String details(String id, String title, String duration, String views) {
        return "{'items':[{'id':'" + id + "','snippet':{'title':'" + title + "','channelTitle':'C','publishedAt':'2024-01-02T03:04:05Z',"
                + "'thumbnails':{'high':{'url':'http://t/" + id + "'}}},'contentDetails':{'duration':'" + duration
                + "'},'statistics':{'viewCount':'" + views + "'}}]}";
    }

    @Test
    public void channelPagesInsertThenUpdateKeepingIdAndDurationThenLoadMoreWithStoredToken() throws Exception {
        types("('UC1', 1, 0)");
        // Set here so the final assertion shows that the run clears the flag.
        prefs.edit().putBoolean("is_syncing_1", true).commit();
        String first = "{'nextPageToken':'T2','items':[{'id':{'videoId':'v1'}}]}";
        reply(first, details("v1", "A", "PT5M30S", "1234567"));
        run(page("UC1", true, false));
        HttpUrl url = server.takeRequest().getRequestUrl();
        // The first page of a non-load-more run carries no pageToken, so queryParameter gives
        // null.
        assertEquals("/search UC1 null", url.encodedPath() + " " + url.queryParameter("channelId") + " " + url.queryParameter("pageToken"));
        assertEquals("v1", server.takeRequest().getRequestUrl().queryParameter("id"));
        // The duration field is expected as "5:30", with no leading zero, and the view count with
        // thousands separators, e.g. 1234567 becomes "1,234,567".
        String row = "1|1|v1|%s|C|2024-01-02T03:04:05Z|" + T + "|5:30|%s|http://t/v1;";
        assertEquals(String.format(row, "A", "1,234,567"), rows("SELECT * FROM youtube_video"));
        assertEquals("T2", prefs.getString("next_page_token_1", null));
        assertFalse(prefs.getBoolean("is_syncing_1", true));

        // The same video id comes back with a new title, duration and view count.
        reply(first, details("v1", "B", "PT9M", "5"));
        run(page("UC1", true, false));
        // The second run must update the existing row rather than add one. Only the title and
        // views change; the row id and the first duration "5:30" stay.
        assertEquals(String.format(row, "B", "5"), rows("SELECT * FROM youtube_video"));

        // The listing has no items, so this run makes no details request and only one body is
        // queued.
        reply("{'nextPageToken':'T3','items':[]}");
        run(page("UC1", true, true));
        // Skips the two requests of the second run; the load-more listing request is the next one
        // recorded.
        server.takeRequest();
        server.takeRequest();
        // A load-more run resumes from the token saved by the earlier runs.
        assertEquals("T2", server.takeRequest().getRequestUrl().queryParameter("pageToken"));
        assertEquals("T3", prefs.getString("next_page_token_1", null));
    }

    @Test
    public void playlistPageReadsContentDetailsAndMissingTokenStoresEmpty() throws Exception {
        types("('PL1', 0, 0)");
        // A stale token, so the assertion below proves that a response with no nextPageToken
        // overwrites it with "".
        prefs.edit().putString("next_page_token_1", "old").commit();
        reply("{'items':[{'contentDetails':{'videoId':'p1'}}]}", details("p1", "P", "PT45S", "7"));
        run(page("PL1", false, false));
        assertEquals("PL1", server.takeRequest().getRequestUrl().queryParameter("playlistId"));
        assertEquals("p1|0:45;", rows("SELECT video_id, duration FROM youtube_video"));
        assertEquals("", prefs.getString("next_page_token_1", null));
    }

    @Test
    public void typeSyncTakesTitlesAndKindsFromChannelAndPlaylistResponses() throws Exception {
        types("('UC1', 1, 0), ('PL1', 0, 1)");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                HttpUrl u = r.getRequestUrl();
                // Strips the slashes and a trailing 's' from the path, so "/channels" gives
                // "channel" and "/playlists" gives "playlist". The reply echoes the requested id
                // and uses the kind as the title.
                String kind = u.encodedPath().replaceAll("/|s$", "");
                return json("{'items':[{'kind':'youtube#" + kind + "','id':'" + u.queryParameter("id") + "','snippet':{'title':'" + kind + "'}}]}");
            }
        });
        assertEquals(Result.success(), run(new Data.Builder().putBoolean("is_type_video", false)));
        // Columns are id|unique_id|title|is_channel|position, so each type takes its title from
        // its own kind of request while keeping its seeded flag and position.
        String expected = "1|UC1|channel|1|0;2|PL1|playlist|0|1;";
        String actual = null;
        // Polls for up to 5 s, 50 ms apart, so the test does not assume the rows are written by
        // the time doWork returns.
        for (long end = System.currentTimeMillis() + 5000; !expected.equals(actual) && System.currentTimeMillis() < end; Thread.sleep(50))
            actual = rows("SELECT * FROM youtube_type ORDER BY id");
        assertEquals(expected, actual);
    }

    @Test
    public void durationsKeepTwoDigitFieldsAndDatesReadOffsetsFractionsAndRfc822() {
        // Every field except the first is padded to two digits: 5 min 30 s gives "05:30".
        assertEquals("05:30", DateUtils.formatDuration("PT5M30S"));
        assertEquals("01:02:03", DateUtils.formatDuration("PT1H2M3S"));
        // The day folds into the hours, so 1 day + 2 h gives 26 hours.
        assertEquals("26:00:07", DateUtils.formatDuration("P1DT2H7S"));
        // The fraction .123 is dropped, since the result equals T exactly. The flag is true for
        // the ISO forms and false for the RFC 822 one.
        assertEquals(T, DateUtils.parseDate("2024-01-02T03:04:05.123Z", true));
        // Subtracting the +01:30 offset turns 04:34:05 into 03:04:05 UTC, which gives the same
        // instant.
        assertEquals(T, DateUtils.parseDate("2024-01-02T04:34:05+01:30", true));
        assertEquals(T, DateUtils.parseDate("Tue, 02 Jan 2024 03:04:05 GMT", false));
    }
}
