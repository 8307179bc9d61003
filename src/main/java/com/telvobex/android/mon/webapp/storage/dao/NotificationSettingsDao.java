/*
 * Room data access for per-user notification settings: one call stores a settings row, and the
 * other reads it back by user UUID.
 */
package com.telvobex.android.mon.webapp.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.telvobex.android.mon.webapp.storage.entity.NotificationSettings;

@Dao
public interface NotificationSettingsDao {
    /**
     * REPLACE means saving again overwrites a row that clashes on a unique key rather than
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void setNotificationSettings(NotificationSettings notificationSettings);

    /**
     * Returns null when no row matches. If several rows match, only the first is returned.
     */
    @Query("SELECT * FROM NotificationSettings WHERE userUUID = :userUUID")
    NotificationSettings getNotificationSettingsForUser(String userUUID);

}
