/*
 * Room row for a signed-in account keyed by uuid, holding its token, login, node and full name.
 * The copy constructor copies all five fields.
 */
package com.telvobex.android.mon.webapp.storage.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.telvobex.android.mon.webapp.messaging.payload.NotificationPayload;

import org.jetbrains.annotations.NotNull;

import java.io.Serializable;
import java.util.Objects;

@Entity
public class UserData implements Serializable {

    @PrimaryKey
    @NotNull
    public String uuid;

    public String token;

    public String login;

    public String node;

    public String fullName;

    public UserData(UserData user) {
        this.uuid = user.uuid;
        this.token = user.token;
        this.login = user.login;
        this.node = user.node;
        this.fullName = user.fullName;
    }

    public UserData(String uuid) {
        this.uuid = uuid;
    }

    public boolean ownsNotification(NotificationPayload payload) {
        // Compares ignoring case; requireNonNull throws NullPointerException when the payload has
        // no user uuid, and a null own uuid gives false.
        return Objects.requireNonNull(payload.getUserUUID()).equalsIgnoreCase(this.uuid);
    }
}
