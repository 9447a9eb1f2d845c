/*
 * Fetches every source of the first stored feed over HTTP, parses each as XML or JSON, and merges
 * the results into the local entry store, falling back to a Jsoup download when the HTTP path
 * throws. doWork drives the pass: fetchFeedWithClient or fetchFeedWithJsoup parse a source, then
 * saveEntries inserts new rows, refreshes known ones, trims read entries and returns the new row
 * ids. Those ids are reloaded as FeedEntry rows and passed to notifyNewPosts, which builds a
 * single-post or inbox-style notification. The shared context field is read by saveEntries and
 * notifyNewPosts, so it must be set before either runs.
 */
package com.quarerio.tv.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarerio.tv.AppLifecycleObserver;
import com.quarerio.tv.MyApplication;
import com.quarerio.tv.R;
import com.quarerio.tv.ui.activities.EntryDetailActivity;

import app.feed.core.WorkScheduler;
import app.shared.core.data.EntryRepository;
import app.feed.core.data.HttpClientFactory;
import app.shared.core.data.model.Feed;
import app.feed.core.data.model.FeedEntry;
import app.feed.core.data.model.FeedSource;
import app.feed.core.parser.JsonFeedParser;
import app.feed.core.parser.XmlFeedParser;
import app.shared.core.notification.NotificationHelper;
import app.feed.core.util.PlatformUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public class FeedPeriodicSyncWorker extends Worker {
    /**
     * Kept from the constructor and reused by saveEntries for preferences and by notifyNewPosts
     * for the notification helper; doWork replaces a null value with the application context
     * before anything reads it.
     */
    public Context context;

    public FeedPeriodicSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        // Every exception in the pass is logged and swallowed, so the worker reports success
        // unless the source list is empty.
        try {
            if (context == null) {
                context = getApplicationContext();
            }

            // A missing key counts as a periodic run, and only an explicit true marks a manual
            // one-time sync, which changes whether notifyNewPosts shows anything while the app is
            // in the foreground.
            boolean isOneTimeSync = getInputData().getBoolean("is_onetime_work", false);

            OkHttpClient client = HttpClientFactory.createClient(true, 15, 20);
            // The cast needs the context to be the MyApplication instance; a ClassCastException
            // here lands in the outer catch, so nothing syncs but success is still returned.
            EntryRepository dataRepository = ((MyApplication) context).getDataRepository();
            List<Feed> feeds = dataRepository.getFeeds();

            // get all sources of the first feed
            List<FeedSource> sources = dataRepository.getSources(feeds.get(0).id);

            // The only path that returns failure, and it also skips the rescheduling call further
            // down.
            if (sources.isEmpty()) {
                return Result.failure();
            }

            // Collects the database ids of newly inserted entries across all sources so one
            // notification can cover them together.
            List<Long> recordIDs = new ArrayList<>();

            for (FeedSource feedSource : sources) {
                try {
                    // Alphanumerics and the listed characters stay as they are and everything else
                    // is percent-encoded; for example a space becomes %20, while an existing %20
                    // survives because '%' is allowed.
                    String encodedUrl =
                            Uri.encode(feedSource.url, "@=&*+-_.,:!?()/~'%");

                    // An empty encoded URL skips the source without trying either download path.
                    if (!TextUtils.isEmpty(encodedUrl)) {
                        List<Long> list = fetchFeedWithClient(dataRepository, client, feedSource);

                        if (list != null && !list.isEmpty()) {
                            recordIDs.addAll(list);
                        }
                    }
                } catch (Exception e) {
                    // Reached when fetchFeedWithClient throws, for example an IOException from the
                    // call or a NullPointerException when the encoded URL cannot be parsed; a
                    // non-success HTTP status returns null instead and does not reach this
                    // fallback.
                    e.printStackTrace();

                    // fall back to Jsoup on exception
                    if (!TextUtils.isEmpty(feedSource.url)) {
                        List<Long> list = fetchFeedWithJsoup(dataRepository, feedSource);

                        if (list != null && !list.isEmpty()) {
                            recordIDs.addAll(list);
                        }
                    }
                }
            }

            // Entries are reloaded by id so the notification sees the stored rows, including the
            // ids that EntryDetailActivity receives.
            if (!recordIDs.isEmpty()) {
                List<FeedEntry> newPosts =
                        dataRepository.database.getEntryDao().getEntriesByIds(recordIDs);

                if (!newPosts.isEmpty()) {
                    notifyNewPosts(newPosts, isOneTimeSync);
                }
            }

            // Reached only when no exception escaped the steps above, so a pass that throws does
            // not schedule the next run from here.
            WorkScheduler.scheduleWork(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Result.success();
    }

    /**
     * Returns null for a non-success HTTP status, an empty list when parsing or saving throws, and
     * the saved ids otherwise; IOExceptions from execute propagate so doWork can switch to the
     * Jsoup path.
     */
    public final List<Long> fetchFeedWithClient(EntryRepository dataRepository,
                                                OkHttpClient client,
                                                FeedSource feedSource) throws IOException {
        List<Long> recordIds = new ArrayList<>();
        // Type 1 selects the XML parser; any other value is treated as JSON.
        boolean isXml = feedSource.type == 1;

        String encodedUrl =
                Uri.encode(feedSource.url, "@=&*+-_.,:!?()/~'%");

        // HttpUrl.parse returns null for a string it cannot read, and requireNonNull turns that
        // into an exception that doWork catches before falling back to Jsoup.
        Request request = new Request.Builder().url(Objects.requireNonNull(HttpUrl.parse(encodedUrl))).build();
        Response response = client.newCall(request).execute();

        // The response is closed before returning so the unread body does not hold the connection.
        if (!response.isSuccessful()) {
            response.close();
            return null;
        }

        // The stream is read directly by the parser, so the body must stay open until parsing
        // finishes; the finally block closes it whether or not parsing succeeded.
        try {
            List<FeedEntry> list;

            if (isXml) {
                XmlFeedParser parser = new XmlFeedParser();
                list = parser.parseStream(feedSource.id, response.body().byteStream());
            } else {
                JsonFeedParser parser = new JsonFeedParser();
                list = parser.parseStream(feedSource.id, response.body().byteStream());
            }

            // saveEntries runs inside this try, so a database error during saving also yields an
            // empty list rather than a thrown exception.
            recordIds = saveEntries(dataRepository, list);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                response.body().byteStream().close();
                response.body().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return recordIds;
    }

    /**
     * Used only as a fallback; it downloads with a 10-second timeout and a desktop browser user
     * agent, and returns an empty list on any error, so doWork never receives an exception from
     * it.
     */
    public final List<Long> fetchFeedWithJsoup(EntryRepository dataRepository,
                                               FeedSource feedSource) {
        List<Long> recordIds = new ArrayList<>();

        try {
            boolean isXml = feedSource.type == 1;

            String encodedUrl =
                    Uri.encode(feedSource.url, "@=&*+-_.,:!?()/~'%");

            // ignoreContentType is needed because Jsoup refuses non-HTML content types such as XML
            // or JSON feeds by default.
            Document doc = Jsoup.connect(encodedUrl)
                    .ignoreContentType(true)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36")
                    .timeout((int) TimeUnit.SECONDS.toMillis(10))
                    .get();

            // The same type test as the HTTP path chooses between the XML and JSON parser, each
            // reading the Jsoup document instead of a raw stream.
            List<FeedEntry> list;

            if (isXml) {
                XmlFeedParser parser = new XmlFeedParser();
                list = parser.parseDocument(feedSource.id, doc);
            } else {
                JsonFeedParser parser = new JsonFeedParser();
                list = parser.parseDocument(feedSource.id, doc);
            }

            recordIds = saveEntries(dataRepository, list);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return recordIds;
    }

    /**
     * Adds new entries to local database and updates the ones already stored.
     */
    public final List<Long> saveEntries(EntryRepository dataRepository, List<FeedEntry> items) {
        // Stays empty when items is null or empty, in which case none of the storage trimming or
        // media updates below run either.
        List<Long> newRecordIds = new ArrayList<>();

        if (items != null && !items.isEmpty()) {
            List<FeedEntry> uniqueList = new ArrayList<>();
            List<FeedEntry> duplicateList = new ArrayList<>();

            // detect duplicates based on URL or title
            for (FeedEntry entry : items) {
                // Stays false when the count query throws, so a database error makes the entry
                // fall through to the title check.
                boolean isAddedByURL = false;

                try {
                    isAddedByURL = dataRepository.countByUrl(entry.sourceId, entry.url) > 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Matching by source and URL wins over matching by title, so an entry found both
                // ways is merged with the URL match.
                if (isAddedByURL) {
                    FeedEntry dbEntry = dataRepository.getEntryByUrl(entry.sourceId, entry.url);

                    // The merged copy keeps the stored id, source, URL and read, bookmark and
                    // cache states, and takes every other field from the freshly parsed entry, so
                    // updating it refreshes the content without losing user state.
                    duplicateList.add(new FeedEntry(
                            dbEntry.id,
                            dbEntry.sourceId,
                            entry.title,
                            entry.description,
                            entry.author,
                            entry.publishedAt,
                            dbEntry.url,
                            entry.imageUrl,
                            entry.category,
                            entry.content,
                            dbEntry.readStatus,
                            dbEntry.bookmarkStatus,
                            dbEntry.cacheStatus)
                    );
                } else {
                    boolean isAddedByTitle = false;

                    try {
                        // Second test: an entry with a different URL but the same source, title
                        // and publish time counts as already stored.
                        isAddedByTitle = dataRepository.countByTitle(
                                entry.sourceId, entry.title, entry.publishedAt) > 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (isAddedByTitle) {
                        FeedEntry dbEntry = dataRepository.getEntryByTitle(
                                entry.sourceId, entry.title, entry.publishedAt);

                        duplicateList.add(new FeedEntry(
                                dbEntry.id,
                                dbEntry.sourceId,
                                entry.title,
                                entry.description,
                                entry.author,
                                entry.publishedAt,
                                dbEntry.url,
                                entry.imageUrl,
                                entry.category,
                                entry.content,
                                dbEntry.readStatus,
                                dbEntry.bookmarkStatus,
                                dbEntry.cacheStatus)
                        );
                    } else {
                        // Only entries matching neither test are inserted, so the returned ids
                        // cover genuinely new rows and never refreshed ones.
                        uniqueList.add(entry);
                    }
                }
            }

            if (!uniqueList.isEmpty()) {
                List<Long> records = dataRepository.insertEntries(uniqueList);

                // When insertEntries gives back no ids, each new entry's id is looked up by URL
                // instead; a lookup that throws just leaves that entry out of the result.
                if (records != null && !records.isEmpty()) {
                    newRecordIds.addAll(records);
                } else {
                    for (FeedEntry entry : uniqueList) {
                        try {
                            long recordId =
                                    dataRepository.database.getEntryDao().getIdByUrl(entry.url);

                            newRecordIds.add(recordId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // update entries that are already stored
            if (!duplicateList.isEmpty()) {
                // Runs after insertion, so refreshed rows never appear in the returned id list.
                dataRepository.updateEntries(duplicateList);
            }

            // The preference holds the limit as a string; "500" is used when it is missing or when
            // reading preferences throws.
            String strStorageLimit = "500";
            try {
                strStorageLimit = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("items_storage_limit", "500");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Parsed outside any try block, so a non-numeric preference value throws out of
            // saveEntries to its caller.
            int storageLimit = Integer.parseInt(strStorageLimit);

            // delete records beyond the storage limit
            try {
                // Only read entries are candidates for deletion; unread entries are never removed
                // by this trimming.
                List<Integer> readIds = dataRepository.getReadEntryIds();

                if (!readIds.isEmpty() && readIds.size() > storageLimit) {
                    // With limit = storageLimit - 1, the test i > limit keeps the first
                    // storageLimit ids in list order; for example a limit of 500 with 520 read ids
                    // deletes indices 500 to 519, 20 entries.
                    final int limit = storageLimit - 1;
                    List<Integer> deleteIds = new ArrayList<>();

                    for (int i = 0; i < readIds.size(); i++) {
                        if (i > limit) {
                            deleteIds.add(readIds.get(i));
                        }
                    }
                    dataRepository.deleteEntries(deleteIds);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // update the state of flagged and cleared media files
            try {
                // Runs once per saved source, after the storage trimming, and passes 0 for the
                // flagged list and 1 for the cleared list.
                List<String> flaggedMediaFiles =
                        dataRepository.getFlaggedMediaFiles();
                if (!flaggedMediaFiles.isEmpty()) {
                    dataRepository.updateFlaggedMediaFiles(0, flaggedMediaFiles);
                }
                List<String> clearedMediaFiles =
                        dataRepository.getClearedMediaFiles();
                if (!clearedMediaFiles.isEmpty()) {
                    dataRepository.updateClearedMediaFiles(1, clearedMediaFiles);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return newRecordIds;
    }

    /**
     * Shows notification for new posts depending on whether app is running or not and if
     * it's periodic background sync or OneTime manual sync
     *
     * @param isOneTimeSync Flag to determine if this is OneTime sync or Periodic bg sync.
     */

    public final void notifyNewPosts(List<FeedEntry> newPosts, boolean isOneTimeSync) {
        // While the app is in the foreground only a manual one-time sync shows a notification;
        // periodic runs notify only when the app is in the background.
        if (!AppLifecycleObserver.isInForeground || isOneTimeSync) {
            NotificationHelper notificationHelper = new NotificationHelper(context);

            // if there are no new posts - do nothing
            if (null == newPosts || newPosts.isEmpty()) {
                return;
            }

            NotificationCompat.Builder notificationBuilder;

            // The size picks the layout: exactly one post gets a detailed single-entry
            // notification, any other count gets the inbox summary.
            final int size = newPosts.size();

            // From Oreo on, importance comes from the channel chosen at build time. Older versions
            // use the per-notification priority instead.
            if (PlatformUtils.isAtLeastOreo()) {
                // On Oreo and later the remote config flag picks the high or default channel, with
                // separate flags for a single post and for a bundle.
                if (size == 1) {
                    notificationBuilder =
                            new NotificationCompat.Builder(notificationHelper.context,
                                    FirebaseRemoteConfig.getInstance().getBoolean("is_show_heads_up_notification") ?
                                            "new_posts_channel_high" :
                                            "new_posts_channel_default");
                } else {
                    notificationBuilder =
                            new NotificationCompat.Builder(notificationHelper.context,
                                    FirebaseRemoteConfig.getInstance().getBoolean(
                                            "is_show_heads_up_notification_bundle") ?
                                            "new_posts_channel_high" :
                                            "new_posts_channel_default");
                }
            } else {
                // Before Oreo channels do not decide importance, so the default channel is used
                // and the same remote config flags set the priority instead.
                notificationBuilder =
                        new NotificationCompat.Builder(notificationHelper.context, "new_posts_channel_default");

                if (size == 1) {
                    notificationBuilder
                            .setPriority(FirebaseRemoteConfig.getInstance().getBoolean("is_show_heads_up_notification") ?
                                    NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
                } else {
                    notificationBuilder
                            .setPriority(FirebaseRemoteConfig.getInstance().getBoolean("is_show_heads_up_notification_bundle") ?
                                    NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
                }
            }

            // Defaults are applied before the layout-specific fields below so those later setters
            // override them.
            notificationHelper.applyDefaults(notificationBuilder);

            if (size == 1) {
                final FeedEntry entry = newPosts.get(0);
                final String newPostsString =
                        notificationHelper.getResources().getQuantityString(
                                R.plurals.notification_new_posts, size, size);

                // Parsing as HTML and taking text() strips tags and decodes entities; for example
                // "<b>A &amp; B</b>" becomes "A & B".
                String title = Jsoup.parse(entry.title, "", Parser.htmlParser()).text();
                String plainContent = Jsoup.parse(entry.content, "", Parser.htmlParser()).text();
                String imageUrl = entry.imageUrl;

                String content;
                // The flag argument form of Html.fromHtml is used from Nougat on, while older
                // versions fall back to the single-argument overload.
                if (PlatformUtils.isAtLeastNougat()) {
                    content = String.valueOf(Html.fromHtml(plainContent, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    content = String.valueOf(Html.fromHtml(plainContent));
                }

                // The rich layout needs both a non-empty title and an image URL; otherwise the
                // plain count title below is used.
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(imageUrl)) {
                    Bitmap image = null;

                    try {
                        // Picasso's get() loads the bitmap synchronously, which works here because
                        // the worker runs off the main thread; a failed load leaves image null and
                        // falls back to the count title.
                        image = Picasso.get().load(imageUrl).get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (image != null) {
                        // The remote config flag chooses between custom small and large layouts
                        // showing only thumbnail and title, or the standard big-picture style that
                        // also shows the text.
                        if (FirebaseRemoteConfig.getInstance().getBoolean("is_show_custom_notification")) {
                            RemoteViews smallNotificationContent =
                                    new RemoteViews(notificationHelper.getPackageName(),
                                            R.layout.notification_small);
                            RemoteViews largeNotificationContent =
                                    new RemoteViews(notificationHelper.getPackageName(),
                                            R.layout.notification_large);

                            smallNotificationContent.setImageViewBitmap(R.id.thumb, image);
                            largeNotificationContent.setImageViewBitmap(R.id.thumb, image);
                            smallNotificationContent.setTextViewText(R.id.title, title);
                            largeNotificationContent.setTextViewText(R.id.title, title);

                            notificationBuilder
                                    .setCustomContentView(smallNotificationContent)
                                    .setCustomBigContentView(largeNotificationContent);
                        } else {
                            notificationBuilder.setLargeIcon(image);
                            notificationBuilder.setContentTitle(title);

                            if (!TextUtils.isEmpty(content)) {
                                notificationBuilder.setContentText(content);
                            }

                            NotificationCompat.BigPictureStyle style =
                                    new NotificationCompat.BigPictureStyle();
                            style.bigPicture(image);
                            // Clearing the big large icon hides the thumbnail in the expanded
                            // view, where the full picture is already shown.
                            style.bigLargeIcon((Bitmap) null);

                            if (!TextUtils.isEmpty(content)) {
                                style.setSummaryText(content);
                            }

                            notificationBuilder.setStyle(style);
                        }

                        // The extras carry the entry's id, title, image and URL so the detail
                        // screen can open without another lookup, and the two boolean flags are
                        // passed as true.
                        Intent intent = new Intent(notificationHelper.context, EntryDetailActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("entry_id", entry.id);
                        intent.putExtra("entry_title", entry.title);
                        intent.putExtra("entry_image_url", entry.imageUrl);
                        intent.putExtra("entry_url", entry.url);
                        intent.putExtra("is_single_layout", true);
                        intent.putExtra("is_go_home", true);

                        // FLAG_CANCEL_CURRENT replaces an earlier pending intent with request code
                        // 1003 so the newest entry's extras are used, and FLAG_IMMUTABLE is
                        // required for pending intents on Android 12 and later.
                        PendingIntent pendingIntent =
                                PendingIntent.getActivity(notificationHelper.context,
                                        1003,
                                        intent,
                                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        notificationBuilder.setContentIntent(pendingIntent);

                        // Posted under the fixed id 1001, so each new single-post notification
                        // replaces the previous one with that id.
                        notificationHelper.postNotification(
                                1001,
                                notificationBuilder.build());
                    } else {
                        // Image download failed, so only the pluralised count is shown, for
                        // example the one-post form of notification_new_posts.
                        notificationBuilder.setContentTitle(newPostsString);

                        notificationHelper.showNotification(notificationBuilder);
                    }
                } else {
                    // Reached when the title or the image URL is empty, giving the same count-only
                    // notification as a failed image load.
                    notificationBuilder.setContentTitle(newPostsString);

                    notificationHelper.showNotification(notificationBuilder);
                }
            } else {
                final String newPostsString =
                        notificationHelper.getResources().getQuantityString(
                                R.plurals.notification_new_posts, size, size);
                notificationBuilder.setContentTitle(newPostsString);

                // Untitled entries add no line, but the count in the title and the "more" summary
                // still use the full size.
                NotificationCompat.InboxStyle style =
                        new NotificationCompat.InboxStyle();
                List<String> titles = new ArrayList<>();
                String title;

                for (int i = 0; i < size; i++) {
                    FeedEntry item = newPosts.get(i);
                    title = item.title;

                    if (!TextUtils.isEmpty(title)) {
                        // A parse failure keeps the raw title instead of dropping the line.
                        try {
                            title = Jsoup.parse(title,
                                    "", Parser.htmlParser()).text();
                        } catch (Exception ignore) {
                        }

                        style.addLine(title);
                        titles.add(title);
                    }
                }

                // Only the first lines fit the inbox view, so past seven posts the summary states
                // how many are left; for example 10 posts give a summary built from 3.
                if (size > 7) {
                    style.setSummaryText(
                            notificationHelper.getString(
                                    R.string.more_plus,
                                    size - 7));
                }

                // The collapsed view shows all cleaned titles joined with commas, and is skipped
                // when every title was empty.
                if (!titles.isEmpty()) {
                    notificationBuilder.setContentText(TextUtils.join(", ", titles));
                }

                notificationBuilder.setStyle(style);
                notificationHelper.showNotification(notificationBuilder);
            }
        }
    }
}
