/*
 * Room row holding settings for one node, keyed by the node string, with messageIdle also read and
 * written as JSON by Gson under the name messageIdle.
 */
package com.telvobex.android.mon.webapp.storage.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

@Entity
public class PortalSettings {

    /**
     * Default message-idle time.
     */
    public static final int MESSAGE_IDLE_DEFAULT = 600;

    @PrimaryKey
    @NotNull
    public String node;

    @SerializedName("messageIdle")
    @Expose
    private int messageIdle;

    public int getMessageIdle() {
        return messageIdle;
    }

    public void setMessageIdle(int messageIdle) {
        this.messageIdle = messageIdle;
    }

    @Override
    public String toString() {
        return "PortalSettings{" +
                "node='" + node + '\'' +
                ", messageIdle=" + messageIdle +
                '}';
    }
}
