package app.shared.core.data.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "channels")
public class Channel {
    /**
     * Room assigns a new id on insert when this field is 0.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
}
