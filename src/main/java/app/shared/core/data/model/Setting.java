/*
 * Room entity for settings rows, keyed by a non-null string; the value may be null.
 */
package app.shared.core.data.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A setting the user changed from its default. */
@Entity(tableName = "settings")
public class Setting {
    @PrimaryKey
    @NonNull
    public String key = "";

    public String value;
}
