/*
 * Room entity for the feeds table; an id of zero lets Room assign one.
 */
package app.shared.core.data.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "feeds")
public class Feed {
    @PrimaryKey(autoGenerate = true)
    public long id;
}
