/*
 * Holds two statements built by hand that write YouTube video rows, an insert and an update, and
 * both share one binder for the ten columns. A Room query counts a video within one type. Callers
 * write through the public adapters and can use countVideos to learn whether a video is already
 * stored.
 */
package app.common.core.data.dao;

import androidx.room.Dao;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.Query;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.common.core.data.entity.YoutubeVideo;

/**
 * Written in Room's generated style with public members, since the YouTube worker writes through
 * the adapters itself; Room generates the queries.
 */
@Dao
public abstract class YoutubeVideoDao_Impl {

    public final RoomDatabase __db;

    public final EntityInsertionAdapter<YoutubeVideo> __insertionAdapterOfYoutubeVideo;

    public final EntityDeletionOrUpdateAdapter<YoutubeVideo> __updateAdapterOfYoutubeVideo;

    public YoutubeVideoDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfYoutubeVideo = new EntityInsertionAdapter<YoutubeVideo>(__db) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid; a
                // YoutubeVideo built without an id therefore gets a fresh key.
                return "INSERT OR ABORT INTO `youtube_video` (`id`,`type_id`,`video_id`,`title`,`channel`,`date`,`date_millis`,`duration`,`views`,`thumb_url`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, YoutubeVideo value) {
                bindColumns(stmt, value);
            }
        };
        this.__updateAdapterOfYoutubeVideo = new EntityDeletionOrUpdateAdapter<YoutubeVideo>(__db) {
            @Override
            protected String createQuery() {
                // Parameters 1 to 10 follow the insert's column order, so bindColumns serves both
                // statements; parameter 11 picks the row by its current id.
                return "UPDATE OR ABORT `youtube_video` SET `id` = ?,`type_id` = ?,`video_id` = ?,`title` = ?,`channel` = ?,`date` = ?,`date_millis` = ?,`duration` = ?,`views` = ?,`thumb_url` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, YoutubeVideo value) {
                bindColumns(stmt, value);
                stmt.bindLong(11, value.id);
            }
        };
    }

    /**
     * These indexes must stay in step with the column lists of both queries; moving a column in
     * one query means renumbering here and in both statements.
     */
    private static void bindColumns(SupportSQLiteStatement stmt, YoutubeVideo value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.typeId);
        bindText(stmt, 3, value.videoId);
        bindText(stmt, 4, value.title);
        bindText(stmt, 5, value.channel);
        bindText(stmt, 6, value.date);
        stmt.bindLong(7, value.dateMillis);
        bindText(stmt, 8, value.duration);
        bindText(stmt, 9, value.views);
        bindText(stmt, 10, value.thumbUrl);
    }

    /**
     * Package-private so the type DAO can reuse it; a null string is bound with bindNull instead
     * of bindString.
     */
    static void bindText(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    /**
     * Counts only within one type, so the same video id stored under another type is not counted;
     * 0 means not stored here.
     */
    @Query("SELECT COUNT(*) FROM youtube_video WHERE type_id = :typeId AND video_id = :videoId")
    public abstract int countVideos(int typeId, String videoId);
}
