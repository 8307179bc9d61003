package com.telvobex.android.mon.webapp.storage.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.jetbrains.annotations.NotNull;

@Entity(tableName = "current_user_uuid")
public class CurrentUserUUID {
    @PrimaryKey
    @NotNull
    public String userUUID;

    CurrentUserUUID() {
    }

    /**
     * Only the uuid is copied; the user's other fields are not stored here.
     */
    public CurrentUserUUID(UserData user) {
        this.userUUID = user.uuid;
    }
}
