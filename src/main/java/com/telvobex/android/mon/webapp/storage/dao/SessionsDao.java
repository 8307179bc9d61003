/*
 * Room data access for the Sessions table: lists and counts all sessions or one user's, adds a
 * session with replace-on-conflict, and deletes one session, one user's sessions, or all of them.
 */
package com.telvobex.android.mon.webapp.storage.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.telvobex.android.mon.webapp.storage.entity.Session;

import java.util.List;

@Dao
public interface SessionsDao {
    @Query("SELECT * FROM Sessions")
    List<Session> getAll();

    @Query("SELECT * FROM Sessions WHERE userUUID = :userUUID")
    List<Session> getForUser(String userUUID);

    /**
     * Counts rows without loading them and returns 0 on an empty table.
     */
    @Query("SELECT COUNT(*) FROM Sessions")
    int getCountAll();

    @Query("SELECT COUNT(*) FROM Sessions WHERE userUUID = :userUUID")
    int getCountForUser(String userUUID);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addSession(Session session);

    @Delete
    void deleteSession(Session session);

    @Query("DELETE FROM Sessions WHERE userUUID = :userUUID")
    void deleteForUser(String userUUID);

    @Query("DELETE FROM Sessions")
    void deleteAll();
}
