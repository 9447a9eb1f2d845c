/*
 * Insert-only contract for entries that EntryDao inherits; Room returns one row id per inserted
 * entry.
 */
package app.shared.core.data.dao;

import androidx.room.Insert;

import app.feed.core.data.model.FeedEntry;

import java.util.List;

public interface EntryWriteDao {
    /** Returns the new row ids. */
    @Insert
    List<Long> insertAll(List<FeedEntry> entries);
}
