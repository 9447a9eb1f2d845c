/*
 * A Room row for one YouTube video under a type. It keeps both a date string and a separate
 * millisecond value for the same date.
 */
package app.common.core.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "youtube_video")
public class YoutubeVideo {
    @PrimaryKey(autoGenerate = true)
    public int id;

    /**
     * Id of the owning YoutubeType row; countVideos matches on it together with video_id.
     */
    @ColumnInfo(name = "type_id")
    public int typeId;

    @ColumnInfo(name = "video_id")
    public String videoId;

    public String title;
    public String channel;
    public String date;

    @ColumnInfo(name = "date_millis")
    public long dateMillis;

    public String duration;
    public String views;

    @ColumnInfo(name = "thumb_url")
    public String thumbUrl;

    public YoutubeVideo() {
    }

    @Ignore
    public YoutubeVideo(int typeId, String videoId, String title, String channel, String date,
                        long dateMillis, String duration, String views, String thumbUrl) {
        // Id 0 marks a row that is not yet stored; the insert's nullif turns it into a newly
        // assigned key.
        this(0, typeId, videoId, title, channel, date, dateMillis, duration, views, thumbUrl);
    }

    @Ignore
    public YoutubeVideo(int id, int typeId, String videoId, String title, String channel, String date,
                        long dateMillis, String duration, String views, String thumbUrl) {
        this.id = id;
        this.typeId = typeId;
        this.videoId = videoId;
        this.title = title;
        this.channel = channel;
        this.date = date;
        this.dateMillis = dateMillis;
        this.duration = duration;
        this.views = views;
        this.thumbUrl = thumbUrl;
    }
}
