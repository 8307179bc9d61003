package com.telvobex.android.mon.webapp.storage.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "preferences")
public class Preference {
    /**
     * Rows are told apart only by this generated id, not by user and key.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    private String userUUID;

    private String preferenceKey;
    private String preferenceValue;

    /**
     * Holds one key/value pair for a user. Values are strings, so callers parse any other type
     * themselves.
     */
    public Preference(String userUUID, String key, String value) {
        this.userUUID = userUUID;
        this.preferenceKey = key;
        this.preferenceValue = value;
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

    public void setPreferenceValue(String newPreferenceValue) {
        preferenceValue = newPreferenceValue;
    }
}
