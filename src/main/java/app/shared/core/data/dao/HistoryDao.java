/*
 * Room access to the history table that offers only a full wipe.
 */
package app.shared.core.data.dao;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface HistoryDao {
    @Query("DELETE FROM history")
    void clear();
}
