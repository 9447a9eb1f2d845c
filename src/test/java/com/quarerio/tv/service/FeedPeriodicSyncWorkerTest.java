/*
 * Robolectric tests that run FeedPeriodicSyncWorker against a MockWebServer serving a feed, plus
 * direct checks of the RSS, Atom and JSON feed parsers. Each test starts from a cleared database
 * singleton and a test WorkManager. Every database call and every worker run goes through one
 * single-thread executor, so they happen in order and off the test thread. addFeed stores one feed
 * and one source that points at the server, so a sync consumes the queued responses in order: the
 * feed body first, then anything the worker requests next, such as an image. Together the tests
 * cover storing new entries, updating known entries found by URL or by title and date, pruning
 * read entries past the storage limit, and the notification a sync posts.
 */
package com.quarerio.tv.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quarerio.tv.MyApplication;
import com.quarerio.tv.db.AppDatabase;
import com.quarerio.tv.ui.activities.EntryDetailActivity;
import com.squareup.picasso.PicassoProvider;

import app.feed.core.data.model.FeedEntry;
import app.feed.core.parser.JsonFeedParser;
import app.feed.core.parser.XmlFeedParser;
import app.shared.core.data.EntryRepository;
import app.shared.core.data.model.Feed;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The feed sync stores, updates, prunes and announces entries. */
@RunWith(RobolectricTestRunner.class)
public class FeedPeriodicSyncWorkerTest {

    // Room and Picasso refuse the main thread, which is the test's own
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Answers requests with the queued responses in order, one per request, on a local port chosen
     * at start().
     */
    private final MockWebServer server = new MockWebServer();
    private MyApplication app;
    private EntryRepository repo;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        AppDatabase.instance = null;
        // The periodic work the sync reschedules waits for a network this WorkManager never reports
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Taken after the singleton is cleared, so the repository wraps this test's fresh
        // database.
        repo = app.getDataRepository();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Runs a task on the shared executor and blocks for its result, keeping calls in the order the
     * test makes them.
     */
    private <T> T bg(Callable<T> task) throws Exception {
        return exec.submit(task).get();
    }

    /**
     * Raw SQL lets the test set rows and fields directly, such as a source row or a read flag.
     */
    private void sql(String query, Object... args) throws Exception {
        exec.submit(() -> repo.database.getOpenHelper().getWritableDatabase().execSQL(query, args)).get();
    }

    /**
     * Counts every entry row, whatever its source or state.
     */
    private long count() throws Exception {
        return bg(() -> repo.database.getOpenHelper().getReadableDatabase()
                .compileStatement("SELECT COUNT(*) FROM entries").simpleQueryForLong());
    }

    /**
     * Builds a fresh worker for each run; it shares the executor and gets is_onetime_work as true
     * in its input data.
     */
    private FeedPeriodicSyncWorker worker() {
        return TestWorkerBuilder.from(app, FeedPeriodicSyncWorker.class, exec)
                .setInputData(new Data.Builder().putBoolean("is_onetime_work", true).build()).build();
    }

    private void addFeed() throws Exception {
        // In the empty table the new feed gets id 1, which matches the feed_id of the source
        // inserted next; the lookups below use 1 as the source id.
        exec.submit(() -> AppDatabase.saveAll(repo.database, List.of(new Feed()), List.of())).get();
        // The source points at the server root, so the first request of a sync receives the queued
        // feed body.
        sql("INSERT INTO sources (feed_id, url, type) VALUES (?, ?, ?)", 1, server.url("/").toString(), 1);
    }

    /**
     * Queues the RSS document first and any extra responses after it, then requires doWork to
     * report success.
     */
    private void sync(String items, MockResponse... more) throws Exception {
        server.enqueue(new MockResponse().setBody("<rss><channel>" + items + "</channel></rss>"));
        for (MockResponse r : more)
            server.enqueue(r);
        assertEquals(Result.success(), bg(worker()::doWork));
    }

    /**
     * Builds one RSS item; extra is spliced in as raw XML, for example an enclosure element.
     */
    private static String item(String title, String url, String extra) {
        return "<item><title>" + title + "</title><link>" + url + "</link>" + extra + "</item>";
    }

    @Test
    public void syncStoresAndAnnouncesNewEntriesThenUpdatesKnownOnesKeepingReadState() throws Exception {
        addFeed();
        // Two unseen URLs give two rows and one summary notification.
        sync(item("One", "https://e.x/1", "") + item("Two", "https://e.x/2", ""));

        assertEquals(2, count());
        assertEquals(1, notifications.size());
        Bundle extras = notifications.getAllNotifications().get(0).extras;
        // With two new posts, the title reads 2 new posts and the inbox template is chosen.
        assertEquals("2 new posts", extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Notification.InboxStyle.class.getName(), extras.getString(Notification.EXTRA_TEMPLATE));

        // Marks the first entry read so the next sync can be checked for keeping that flag.
        sql("UPDATE entries SET read_status = 1 WHERE url = ?", "https://e.x/1");
        // "Two" moved to another URL: known by its title and date, it is updated too
        sync(item("One edited", "https://e.x/1", "") + item("Two", "https://e.x/2b", ""));

        // Still two rows: the edited item matched by URL and the moved one by title and date, so
        // nothing new was inserted.
        assertEquals(2, count());
        FeedEntry e = bg(() -> repo.getEntryByUrl(1, "https://e.x/1"));
        // The title follows the feed, while read status 1 survives the update.
        assertEquals(List.of("One edited", 1), List.of(e.title, e.readStatus));
        // No further notification is posted, since the second sync found no new entries.
        assertEquals(1, notifications.size());
    }

    @Test
    public void readEntriesBeyondStorageLimitArePrunedKeepingTheNewest() throws Exception {
        // commit() stores the limit synchronously, as a string, the same type the splash test
        // reads back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("items_storage_limit", "1").commit();
        bg(() -> {
            // The three read entries get ids 1, 2 and 3 in insert order and are published at 1000,
            // 3000 and 2000, so id 2 is the newest.
            AppDatabase.saveAll(repo.database, List.of(), List.of(entry(1000, "a", 1), entry(3000, "c", 1), entry(2000, "b", 1)));
            // saveEntries adds one unread entry, and with a limit of 1 it prunes the read entries
            // beyond the newest.
            return worker().saveEntries(repo, List.of(entry(0, "new", 0)));
        });

        // getReadEntryIds orders them as c (3000, id 2), b (2000, id 3), a (1000, id 1), and
        // keeping only the first leaves [2].
        assertEquals(List.of(2), bg(repo::getReadEntryIds));
        // The one read entry kept plus the new unread entry give two rows.
        assertEquals(2, count());
    }

    private static FeedEntry entry(long publishedAt, String url, int read) {
        // Builds an entry of source 1 whose title is its URL, with the given publish time and read
        // flag.
        return new FeedEntry(0, 1, url, "", "", publishedAt, url, "", "", "", read, 0, 0);
    }

    @Test
    public void oneNewPostWithImageGetsBigPictureOpeningTheEntry() throws Exception {
        // Registers Picasso's provider so Picasso has a context to load the enclosure image with.
        Robolectric.setupContentProvider(PicassoProvider.class);
        addFeed();
        // The second queued response answers the image request with the bytes decoded from the
        // Base64 literal.
        sync(item("Pic", "https://e.x/p", "<enclosure type='image/png' url='" + server.url("/i.png") + "'/>"),
                new MockResponse().setBody(new Buffer().write(Base64.getDecoder().decode(
                        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="))));

        Notification n = notifications.getNotification(1001);
        // A single new post with an image gets the big picture template and its own title.
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Pic", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The tap opens EntryDetailActivity directly for the stored entry, which has id 1 as the
        // first row of the empty table.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EntryDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1L, open.getLongExtra("entry_id", 0));
    }

    private static void assertParsed(List<FeedEntry> entries) {
        FeedEntry e = entries.get(0);
        assertEquals(1, entries.size());
        // Every parser must produce these same fields from its sample; publishedAt is in epoch
        // milliseconds.
        assertEquals(List.of(7L, "T", "Sum", "Ann", 1704164645000L, "https://e.x/p", "https://e.x/i.png", "News", "<p>Body</p>"),
                List.of(e.sourceId, e.title, e.description, e.author, e.publishedAt, e.url, e.imageUrl, e.category, e.content));
    }

    private static ByteArrayInputStream in(String text) {
        // Swaps single quotes for double quotes so samples can be written in Java strings without
        // escapes, which means the samples can contain no apostrophes of their own.
        return new ByteArrayInputStream(text.replace('\'', '"').getBytes());
    }

    @Test
    public void parsersReadRssItemAtomEntryPreferringPublishedAndJsonFeedItem() throws Exception {
        // RSS case: the author comes from dc:creator, the content from content:encoded inside
        // CDATA, and the image from the enclosure.
        assertParsed(new XmlFeedParser().parseStream(7, in("<rss version='2.0'><channel><item><title>T</title>"
                + "<link>https://e.x/p</link><dc:creator>Ann</dc:creator><category>News</category>"
                + "<pubDate>Tue, 02 Jan 2024 03:04:05 GMT</pubDate><description>Sum</description>"
                + "<content:encoded><![CDATA[<p>Body</p>]]></content:encoded>"
                + "<enclosure url='https://e.x/i.png' type='image/png'/></item></channel></rss>")));
        // Atom case: the alternate link gives the URL and the enclosure link gives the image.
        // updated differs from published, whose +01:00 offset names the same instant as the RSS
        // date, so a matching publishedAt shows that published is preferred. The escaped HTML in
        // content must come out unescaped.
        assertParsed(new XmlFeedParser().parseStream(7, in("<feed><entry><title>T</title>"
                + "<link rel='enclosure' type='image/png' href='https://e.x/i.png'/><link rel='alternate' href='https://e.x/p'/>"
                + "<author><name>Ann</name></author><updated>2024-02-01T00:00:00Z</updated>"
                + "<published>2024-01-02T04:04:05+01:00</published><category term='News'/><summary>Sum</summary>"
                + "<content type='html'>&lt;p&gt;Body&lt;/p&gt;</content></entry></feed>")));
        // JSON Feed case: the author comes from the authors array, the image from image, the
        // category from tags and the content from content_html.
        assertParsed(new JsonFeedParser().parseStream(7, in("{'items':[{'title':'T','url':'https://e.x/p',"
                + "'authors':[{'name':'Ann'}],'date_published':'2024-01-02T03:04:05Z','image':'https://e.x/i.png',"
                + "'tags':['News'],'summary':'Sum','content_html':'<p>Body</p>'}]}")));
    }
}
