/*
 * Room row storing one string key and one string value for one user. Rows are tied to UserData by
 * uuid and are deleted with that user, and the unique index on user and key lets each key appear
 * once per user.
 */
package com.telvobex.android.mon.webapp.storage.entity;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(foreignKeys = @ForeignKey(entity = UserData.class, parentColumns = "uuid", childColumns = "userUUID", onDelete = ForeignKey.CASCADE),
        indices = @Index(value = {"userUUID", "preferenceKey"}, unique = true))
public class Preference {
    /**
     * A generated id; user and key are also unique together, so storing a key again replaces its row.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    // Has no setter, so the row stays with the user it was built for.
    private String userUUID;

    private String preferenceKey;
    private String preferenceValue;

    public Preference(String userUUID, String preferenceKey, String preferenceValue) {
        this.userUUID = userUUID;
        this.preferenceKey = preferenceKey;
        this.preferenceValue = preferenceValue;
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

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public String getPreferenceValue() {
        return preferenceValue;
    }

    // Only the value can change after construction, because user and key have no setters, so an
    // updated row keeps its user and key pair.
    public void setPreferenceValue(String newPreferenceValue) {
        preferenceValue = newPreferenceValue;
    }
}
