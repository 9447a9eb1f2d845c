/*
 * Room queries over the entries table, adding reads, lookups, updates and deletes to the insert it
 * inherits from EntryWriteDao. An entry is identified either by source and URL, or by source,
 * title and publish time, and each lookup has a count query beside it for checking existence.
 * Cache status is read and rewritten through lists of URLs.
 */
package app.shared.core.data.dao;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Update;

import app.feed.core.data.model.FeedEntry;

import java.util.List;

@Dao
public interface EntryDao extends EntryWriteDao {
    @Query("SELECT * FROM entries WHERE id IN (:ids) ORDER BY published_at DESC")
    List<FeedEntry> getEntriesByIds(List<Long> ids);

    /**
     * Matches the URL across all sources and takes the first row found.
     */
    @Query("SELECT id FROM entries WHERE url = :url LIMIT 1")
    long getIdByUrl(String url);

    @Query("SELECT COUNT(*) FROM entries WHERE source_id = :sourceId AND url = :url")
    int countByUrl(long sourceId, String url);

    @Query("SELECT * FROM entries WHERE source_id = :sourceId AND url = :url LIMIT 1")
    FeedEntry getEntryByUrl(long sourceId, String url);

    @Query("SELECT COUNT(*) FROM entries WHERE source_id = :sourceId AND title = :title AND published_at = :publishedAt")
    int countByTitle(long sourceId, String title, long publishedAt);

    @Query("SELECT * FROM entries WHERE source_id = :sourceId AND title = :title AND published_at = :publishedAt LIMIT 1")
    FeedEntry getEntryByTitle(long sourceId, String title, long publishedAt);

    @Update
    void updateEntries(List<FeedEntry> entries);

    /**
     * Entries with equal publish times fall back to the higher id, so the order is total.
     */
    @Query("SELECT id FROM entries WHERE read_status = 1 ORDER BY published_at DESC, id DESC")
    List<Integer> getReadEntryIds();

    /**
     * An empty list makes the IN clause match nothing, so no rows are deleted.
     */
    @Query("DELETE FROM entries WHERE id IN (:ids)")
    void deleteEntries(List<Integer> ids);

    @Query("SELECT url FROM entries WHERE cache_status = :cacheStatus")
    List<String> getUrlsByCacheStatus(int cacheStatus);

    /**
     * Every row with a listed URL changes, whatever its source.
     */
    @Query("UPDATE entries SET cache_status = :cacheStatus WHERE url IN (:urls)")
    void updateCacheStatus(int cacheStatus, List<String> urls);

    /** Entries whose source is gone. */
    @Query("DELETE FROM entries WHERE source_id NOT IN (SELECT id FROM sources)")
    void clearStaleEntries();
}
