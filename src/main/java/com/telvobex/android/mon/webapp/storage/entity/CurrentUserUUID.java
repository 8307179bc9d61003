/*
 * A one-column Room row naming a user by uuid. Its foreign key cascades, so deleting that UserData
 * row deletes this row too, and the unique index allows each uuid only once.
 */
package com.telvobex.android.mon.webapp.storage.entity;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import org.jetbrains.annotations.NotNull;

@Entity(foreignKeys = @ForeignKey(entity = UserData.class, parentColumns = "uuid", childColumns = "userUUID", onDelete = ForeignKey.CASCADE),
        indices = @Index(value = "userUUID", unique = true))
public class CurrentUserUUID {
    @PrimaryKey
    @NotNull
    public String userUUID;

    CurrentUserUUID() {
    }

    public CurrentUserUUID(UserData user) {
        this.userUUID = user.uuid;
    }
}
