/*
 * Per-user notification flags stored by Room and tied to a UserData row by uuid. The unique index
 * on userUUID allows one settings row per user, and the cascading foreign key removes it when the
 * user is deleted. New objects start with the daily refresher off and the start-up prompt on.
 */
package com.telvobex.android.mon.webapp.storage.entity;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * This is per user notification settings.
 */
@Entity(foreignKeys = @ForeignKey(entity = UserData.class, parentColumns = "uuid", childColumns = "userUUID", onDelete = ForeignKey.CASCADE),
        indices = @Index(value = "userUUID", unique = true))
public class NotificationSettings {
    /**
     * Left at 0 until stored, so Room assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    private String userUUID;

    private Boolean isDailyRefresherEnabled;
    private Boolean askTurnOnNotificationsOnStart;

    public NotificationSettings(String userUUID) {
        this.userUUID = userUUID;
        this.isDailyRefresherEnabled = false;
        this.askTurnOnNotificationsOnStart = true;
    }

    /**
     * Builds settings with the constructor's defaults, keyed by the given user's uuid.
     */
    public static NotificationSettings createDefaultNotificationsSettings(UserData user) {
        return new NotificationSettings(user.uuid);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserUUID() {
        return userUUID;
    }

    public void setIsDailyRefresherEnabled(Boolean isDailyRefresherEnabled) {
        this.isDailyRefresherEnabled = isDailyRefresherEnabled;
    }

    public Boolean getIsDailyRefresherEnabled() {
        return isDailyRefresherEnabled;
    }

    public void setAskTurnOnNotificationsOnStart(Boolean enable) {
        this.askTurnOnNotificationsOnStart = enable;
    }

    public Boolean getAskTurnOnNotificationsOnStart() {
        return askTurnOnNotificationsOnStart;
    }
}
