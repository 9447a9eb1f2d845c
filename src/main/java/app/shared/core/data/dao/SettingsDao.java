/*
 * Room access to the settings table that offers only a full wipe.
 */
package app.shared.core.data.dao;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface SettingsDao {
    @Query("DELETE FROM settings")
    void clear();
}
