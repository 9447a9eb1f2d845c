/*
 * Insert-only contract for feeds that FeedDao inherits, using Room's default conflict handling.
 */
package app.shared.core.data.dao;

import androidx.room.Insert;

import app.shared.core.data.model.Feed;

import java.util.List;

public interface FeedWriteDao {
    @Insert
    void insertAll(List<Feed> feeds);
}
