/*
 * Room reads over feeds, the sources of one feed, and channels, each ordered by id so callers get
 * a stable order. Feed inserts come from the inherited FeedWriteDao.
 */
package app.shared.core.data.dao;

import androidx.room.Dao;
import androidx.room.Query;

import app.feed.core.data.model.FeedSource;
import app.shared.core.data.model.Channel;
import app.shared.core.data.model.Feed;

import java.util.List;

@Dao
public interface FeedDao extends FeedWriteDao {
    @Query("SELECT * FROM feeds ORDER BY id")
    List<Feed> getFeeds();

    @Query("SELECT * FROM sources WHERE feed_id = :feedId ORDER BY id")
    List<FeedSource> getSources(long feedId);

    @Query("SELECT * FROM channels ORDER BY id")
    List<Channel> getChannels();
}
