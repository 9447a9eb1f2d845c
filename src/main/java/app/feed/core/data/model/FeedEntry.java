/*
 * A Room row for one article of a feed source. Both feed parsers fill it, and EntryRepository
 * looks it up by URL or by title plus publish time.
 */
package app.feed.core.data.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The indexed columns speed up filters on source_id and url.
 */
@Entity(tableName = "entries", indices = {@Index("source_id"), @Index("url")})
public class FeedEntry {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "source_id")
    public long sourceId;

    public String title;
    public String description;
    public String author;

    // Milliseconds from DateUtils.parseDate as the parsers fill it; 0 when the feed's date could
    // not be read.
    @ColumnInfo(name = "published_at")
    public long publishedAt;

    public String url;

    @ColumnInfo(name = "image_url")
    public String imageUrl;

    public String category;
    public String content;

    // Both parsers start this field and the two status fields below it at 0.
    @ColumnInfo(name = "read_status")
    public int readStatus;

    @ColumnInfo(name = "bookmark_status")
    public int bookmarkStatus;

    @ColumnInfo(name = "cache_status")
    public int cacheStatus;

    public FeedEntry(long id, long sourceId, String title, String description, String author,
                     long publishedAt, String url, String imageUrl, String category, String content,
                     int readStatus, int bookmarkStatus, int cacheStatus) {
        this.id = id;
        this.sourceId = sourceId;
        this.title = title;
        this.description = description;
        this.author = author;
        this.publishedAt = publishedAt;
        this.url = url;
        this.imageUrl = imageUrl;
        this.category = category;
        this.content = content;
        this.readStatus = readStatus;
        this.bookmarkStatus = bookmarkStatus;
        this.cacheStatus = cacheStatus;
    }
}
