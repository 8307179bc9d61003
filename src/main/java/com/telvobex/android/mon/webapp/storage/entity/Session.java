/*
 * Room row in the Sessions table recording one period of use for a user: a start date, an end date
 * and an active time. Gson maps these three fields to startTime, endTime and activeTime, and rows
 * are deleted when their user is deleted.
 */
package com.telvobex.android.mon.webapp.storage.entity;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

@Entity(tableName = "Sessions", foreignKeys = @ForeignKey(entity = UserData.class, parentColumns = "uuid", childColumns = "userUUID", onDelete = ForeignKey.CASCADE),
        indices = @Index("userUUID"))
public class Session {
    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * Final with no setter, so Room can only fill it through the constructor, whose parameter
     * names match the fields.
     */
    private final String userUUID;

    @SerializedName("startTime")
    @Expose
    public Date start;

    @SerializedName("endTime")
    @Expose
    public Date end;

    @SerializedName("activeTime")
    @Expose
    public long activeTime;

    public Session(String userUUID, Date start, Date end, long activeTime) {
        this.userUUID = userUUID;
        this.start = start;
        this.end = end;
        this.activeTime = activeTime;
    }

    public String getUserUUID() {
        return userUUID;
    }
}
