/*
 * Room entity that stores one password string as its primary key, also backed by a unique index. A
 * foreign key ties it to UserData.password with CASCADE, so deleting that UserData row removes the
 * matching row here.
 */
package com.telvobex.android.mon.webapp.storage.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(
        indices = {
                @Index(value = "userPassword", unique = true)
        },
        foreignKeys = {
                @ForeignKey(
                        entity = UserData.class,
                        parentColumns = "password",
                        childColumns = "userPassword",
                        onDelete = ForeignKey.CASCADE
                )
        }
)
public class CurrentUserPassword {
    @PrimaryKey
    @NonNull
    public String userPassword;

    // @Ignore keeps Room from using this constructor; Room builds rows through the package-private
    // no-argument one and then sets the public field.
    @Ignore
    public CurrentUserPassword(UserData user) {
        userPassword = user.password;
    }

    CurrentUserPassword() {
    }
}
