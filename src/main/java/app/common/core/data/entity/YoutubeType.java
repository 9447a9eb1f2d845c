package app.common.core.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A YouTube channel (isChannel 1) or playlist (isChannel 0) whose videos are listed. */
@Entity(tableName = "youtube_type")
public class YoutubeType {
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "unique_id")
    public String uniqueId;

    public String title;

    @ColumnInfo(name = "is_channel")
    public int isChannel;

    /**
     * Sort key of the type list; rows with the same position fall back to id order.
     */
    public int position;

    public YoutubeType(int id, String uniqueId, String title, int isChannel, int position) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.title = title;
        this.isChannel = isChannel;
        this.position = position;
    }
}
