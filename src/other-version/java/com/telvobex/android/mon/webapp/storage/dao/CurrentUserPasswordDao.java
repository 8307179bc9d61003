/*
 * Room DAO for the CurrentUserPassword table. setUserAsCurrent uses REPLACE, so inserting a
 * password already present overwrites that row instead of failing, and deleteAll empties the
 * table.
 */
package com.telvobex.android.mon.webapp.storage.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.telvobex.android.mon.webapp.storage.entity.CurrentUserPassword;

@Dao
public interface CurrentUserPasswordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void setUserAsCurrent(CurrentUserPassword currentUserPassword);

    @Query("DELETE FROM CurrentUserPassword")
    void deleteAll();
}
