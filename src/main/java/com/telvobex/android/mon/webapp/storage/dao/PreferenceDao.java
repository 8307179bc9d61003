/*
 * Room data access for key-value preferences scoped by user: a preference is stored with
 * replace-on-conflict and read back by user UUID and key.
 */
package com.telvobex.android.mon.webapp.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.telvobex.android.mon.webapp.storage.entity.Preference;

@Dao
public interface PreferenceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void setPreference(Preference preference);

    /**
     * Returns null unless a row matches both the user and the key.
     */
    @Query("SELECT * FROM Preference WHERE userUUID = :userUUID AND preferenceKey = :key")
    Preference getPreferenceForUser(String userUUID, String key);
}
