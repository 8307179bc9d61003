/*
 * Room data access for UserData rows. The current user is the row whose uuid matches a userUUID in
 * CurrentUserUUID; each query comes in two forms, one as LiveData that Room emits again when the
 * tables change, and one that returns its result directly.
 */
package com.telvobex.android.mon.webapp.storage.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.telvobex.android.mon.webapp.storage.entity.UserData;

import java.util.List;

@Dao
public interface UserDataDao {
    @Query("SELECT COUNT(*) FROM UserData")
    int getAllCount();

    @Query("SELECT * FROM UserData")
    LiveData<List<UserData>> getAllUsersData();

    @Query("SELECT * FROM UserData")
    List<UserData> getAllUsers();

    @Query("SELECT UserData.* FROM UserData INNER JOIN CurrentUserUUID ON UserData.uuid = CurrentUserUUID.userUUID LIMIT 1")
    LiveData<UserData> getCurrentUserData();

    /**
     * Returns null when no UserData row joins to CurrentUserUUID.
     */
    @Query("SELECT UserData.* FROM UserData INNER JOIN CurrentUserUUID ON UserData.uuid = CurrentUserUUID.userUUID LIMIT 1")
    UserData getCurrentUser();

    /**
     * Returns -1 when a user with this uuid already exists; the row is left unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(UserData userData);

    @Update
    void update(UserData userData);

    @Delete
    void deleteUser(UserData userData);

    /**
     * CurrentUserUUID is left as it is.
     */
    @Query("DELETE FROM UserData")
    void deleteAll();
}
