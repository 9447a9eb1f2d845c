/*
 * Wraps AppDatabase's DAOs behind one object and passes each call straight through; it also starts
 * one-off feed syncs through WorkManager. It covers feeds and their sources, entries with their
 * lookups and media cache states, history, settings, and the YouTube types and videos. No method
 * here switches threads, so every query runs on the caller's thread.
 */
package app.shared.core.data;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quarerio.tv.db.AppDatabase;
import com.quarerio.tv.service.FeedPeriodicSyncWorker;

import app.common.core.data.entity.YoutubeType;
import app.feed.core.data.model.FeedEntry;
import app.feed.core.data.model.FeedSource;
import app.shared.core.data.model.Channel;
import app.shared.core.data.model.Feed;

import java.util.List;

/** The one way in to the app's data. */
public class EntryRepository {

    /** Cache states of an entry's media that the feed sync settles. */
    private static final int CACHE_FLAGGED = 2;
    private static final int CACHE_CLEARED = 3;

    public final AppDatabase database;

    private EntryRepository(AppDatabase database) {
        this.database = database;
    }

    /**
     * The only way to build one; each call wraps the given database in a new instance.
     */
    public static EntryRepository create(AppDatabase database) {
        return new EntryRepository(database);
    }

    public List<Feed> getFeeds() {
        return database.getFeedDao().getFeeds();
    }

    /** Starts a manual feed sync now. */
    @SuppressWarnings("deprecation")
    public void refreshFeeds() {
        // Uses the deprecated getInstance without a context, which throws IllegalStateException
        // unless WorkManager is already initialized; is_onetime_work is set to true, while the
        // periodic job from WorkScheduler carries no input data.
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(FeedPeriodicSyncWorker.class)
                .setInputData(new Data.Builder().putBoolean("is_onetime_work", true).build())
                .build());
    }

    public void clearStaleEntries() {
        database.getEntryDao().clearStaleEntries();
    }

    public List<Channel> getChannels() {
        return database.getFeedDao().getChannels();
    }

    public void clearHistory() {
        database.getHistoryDao().clear();
    }

    public void resetSettings() {
        database.getSettingsDao().clear();
    }

    public List<FeedSource> getSources(long feedId) {
        return database.getFeedDao().getSources(feedId);
    }

    /**
     * Counts and lookups by URL, or by title plus publish time, are all scoped to one source.
     */
    public int countByUrl(long sourceId, String url) {
        return database.getEntryDao().countByUrl(sourceId, url);
    }

    public FeedEntry getEntryByUrl(long sourceId, String url) {
        return database.getEntryDao().getEntryByUrl(sourceId, url);
    }

    public int countByTitle(long sourceId, String title, long publishedAt) {
        return database.getEntryDao().countByTitle(sourceId, title, publishedAt);
    }

    public FeedEntry getEntryByTitle(long sourceId, String title, long publishedAt) {
        return database.getEntryDao().getEntryByTitle(sourceId, title, publishedAt);
    }

    public List<Long> insertEntries(List<FeedEntry> entries) {
        // Returns the new row ids as the DAO's insertAll reports them.
        return database.getEntryDao().insertAll(entries);
    }

    public void updateEntries(List<FeedEntry> entries) {
        database.getEntryDao().updateEntries(entries);
    }

    /** Ids of read entries, newest first. */
    public List<Integer> getReadEntryIds() {
        return database.getEntryDao().getReadEntryIds();
    }

    public void deleteEntries(List<Integer> ids) {
        database.getEntryDao().deleteEntries(ids);
    }

    /**
     * Both media lists filter entries by cache status: CACHE_FLAGGED here and CACHE_CLEARED below.
     */
    public List<String> getFlaggedMediaFiles() {
        return database.getEntryDao().getUrlsByCacheStatus(CACHE_FLAGGED);
    }

    /**
     * Both update methods pass the caller's status to the same DAO call, so they differ only in
     * name.
     */
    public void updateFlaggedMediaFiles(int status, List<String> files) {
        database.getEntryDao().updateCacheStatus(status, files);
    }

    public List<String> getClearedMediaFiles() {
        return database.getEntryDao().getUrlsByCacheStatus(CACHE_CLEARED);
    }

    public void updateClearedMediaFiles(int status, List<String> files) {
        database.getEntryDao().updateCacheStatus(status, files);
    }

    /**
     * The YouTube calls go through the DAOs written in Room's style; getVideoType returns null for
     * an unknown unique id.
     */
    public List<YoutubeType> getVideoTypes() {
        return database.youtubeTypeDao().getVideoTypes();
    }

    public int countVideos(int typeId, String videoId) {
        return database.youtubeVideoDao().countVideos(typeId, videoId);
    }

    public YoutubeType getVideoType(String uniqueId) {
        return database.youtubeTypeDao().getVideoType(uniqueId);
    }
}
