/*
 * Lets Gson read a ShowFrequencyLevel from either a number or a numeric string, both resolved
 * through fromCode; other JSON shapes, or an exception while reading, give ALWAYS instead of
 * failing the parse.
 */
package com.telvobex.android.mon.webapp.update

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Custom deserializer for ShowFrequencyLevel enum to handle integer codes.
 */
class ShowFrequencyLevelDeserializer : JsonDeserializer<ShowFrequencyLevel> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ShowFrequencyLevel {
        return try {
            when {
                json.isJsonPrimitive && json.asJsonPrimitive.isNumber -> ShowFrequencyLevel.fromCode(json.asInt)
                // A string such as "3" gives WEEKLY; non-numeric text becomes null, hence ALWAYS.
                json.isJsonPrimitive && json.asJsonPrimitive.isString -> ShowFrequencyLevel.fromCode(json.asString.toIntOrNull())
                else -> ShowFrequencyLevel.ALWAYS
            }
        } catch (e: Exception) {
            ShowFrequencyLevel.ALWAYS
        }
    }
}
