/*
 * Room data access that marks which user is current: writing a CurrentUserUUID row marks that
 * user, and clearing the table unmarks everyone.
 */
package com.telvobex.android.mon.webapp.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.telvobex.android.mon.webapp.storage.entity.CurrentUserUUID;

@Dao
public interface CurrentUserUUIDDao {
    /**
     * REPLACE overwrites any row that clashes on a unique key instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void setUserAsCurrent(CurrentUserUUID currentUserUUID);

    /**
     * Removes every row, so no user is current.
     */
    @Query("DELETE FROM CurrentUserUUID")
    void deleteAll();
}
