package app.shared.core.data.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** An entry the user opened. */
@Entity(tableName = "history")
public class History {
    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * No foreign key is declared, so Room does not check this value against another table.
     */
    @ColumnInfo(name = "entry_id")
    public long entryId;
}
