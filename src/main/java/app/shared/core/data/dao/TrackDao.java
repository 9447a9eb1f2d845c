/*
 * Room data-access interface that declares no queries of its own.
 */
package app.shared.core.data.dao;

import androidx.room.Dao;

@Dao
public interface TrackDao {
}
