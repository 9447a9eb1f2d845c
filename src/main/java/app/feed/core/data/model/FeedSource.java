/*
 * A Room row for one address a feed is fetched from; a feed can own several, listed through
 * EntryRepository.getSources.
 */
package app.feed.core.data.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One fetchable address of a feed; type 1 is RSS/Atom XML, any other is JSON Feed. */
@Entity(tableName = "sources")
public class FeedSource {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "feed_id")
    public long feedId;

    public String url;

    public int type;
}
