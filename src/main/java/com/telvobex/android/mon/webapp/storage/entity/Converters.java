/*
 * Room type converters: a map of string keys to booleans is stored as Gson JSON text, and a Date
 * as epoch milliseconds, with null kept as null both ways for dates.
 */
package com.telvobex.android.mon.webapp.storage.entity;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

public class Converters {
    @TypeConverter
    public static Map<String, Boolean> fromString(String value) {
        // The TypeToken subclass keeps the generic map type, which erasure would otherwise drop.
        Type mapType = new TypeToken<Map<String, Boolean>>() {}.getType();
        return new Gson().fromJson(value, mapType);
    }

    @TypeConverter
    public static String fromMap(Map<String, Boolean> map) {
        return new Gson().toJson(map);
    }

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
