/*
 * Room data access for portal settings keyed by node: rows are written with replace-on-conflict
 * and deleted by node or all at once. They are read either as one observable row or as a full
 * list.
 */
package com.telvobex.android.mon.webapp.storage.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.telvobex.android.mon.webapp.storage.entity.PortalSettings;

import java.util.List;

@Dao
public interface PortalSettingsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void setPortalSettings(PortalSettings portalSettings);

    @Query("DELETE FROM PortalSettings WHERE node = :node")
    void deletePortalSettingsForNode(String node);

    @Query("DELETE FROM PortalSettings")
    void deleteAllPortalSettings();

    /**
     * There is no ORDER BY, so when several rows exist the returned row is not fixed. The result
     * is null on an empty table and is re-queried whenever the table changes.
     */
    @Query("SELECT * FROM PortalSettings LIMIT 1")
    LiveData<PortalSettings> getPortalSettings();

    @Query("SELECT * FROM PortalSettings")
    List<PortalSettings> getAllPortalSettings();
}
