/*
 * Reads YouTube channel and playlist rows through Room-generated queries and also holds an update
 * statement built by hand. The constructor must get the same RoomDatabase that Room uses, because
 * the adapter prepares its statement against that database.
 */
package app.common.core.data.dao;

import androidx.room.Dao;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.Query;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.common.core.data.entity.YoutubeType;

import java.util.List;

/**
 * Written in Room's generated style with public members, since the YouTube worker writes through
 * the adapter itself; Room generates the queries.
 */
@Dao
public abstract class YoutubeTypeDao_Impl {

    public final RoomDatabase __db;

    public final EntityDeletionOrUpdateAdapter<YoutubeType> __updateAdapterOfYoutubeType;

    public YoutubeTypeDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__updateAdapterOfYoutubeType = new EntityDeletionOrUpdateAdapter<YoutubeType>(__db) {
            @Override
            protected String createQuery() {
                // The id is both set and matched with one value, so a row's id never changes; OR
                // ABORT makes a constraint clash fail the statement.
                return "UPDATE OR ABORT `youtube_type` SET `id` = ?,`unique_id` = ?,`title` = ?,`is_channel` = ?,`position` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, YoutubeType value) {
                stmt.bindLong(1, value.id);
                // Text goes through the shared helper, so a null title or unique id is stored as
                // SQL NULL.
                YoutubeVideoDao_Impl.bindText(stmt, 2, value.uniqueId);
                YoutubeVideoDao_Impl.bindText(stmt, 3, value.title);
                stmt.bindLong(4, value.isChannel);
                stmt.bindLong(5, value.position);
                // Parameter 6 feeds the WHERE clause; an id with no row updates nothing.
                stmt.bindLong(6, value.id);
            }
        };
    }

    /**
     * Rows that share a position fall back to id order, so the list order stays stable.
     */
    @Query("SELECT * FROM youtube_type ORDER BY position, id")
    public abstract List<YoutubeType> getVideoTypes();

    /**
     * Room returns null when no row has this unique_id; LIMIT 1 picks a single row when several
     * do.
     */
    @Query("SELECT * FROM youtube_type WHERE unique_id = :uniqueId LIMIT 1")
    public abstract YoutubeType getVideoType(String uniqueId);
}
