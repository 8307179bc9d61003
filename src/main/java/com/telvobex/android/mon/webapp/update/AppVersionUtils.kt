package com.telvobex.android.mon.webapp.update

import android.content.Context
import com.google.gson.GsonBuilder
import java.net.URL

/**
 * Utility functions for fetching and parsing the app version JSON and checking app version for a specific uuid, platform and app_id.
 */
object AppVersionUtils {
    /**
     * Check if the current app version is in the list of versions to show for the given server info.
     */
    fun isVersionInVersionsToShow(server: List<String>, current: String): Boolean {
        // Exact, case-sensitive match, so "1.2" does not match "1.2.0". An empty list never
        // matches.
        return server.contains(current)
    }

    /**
     * Check if the current time satisfies the show_frequency_level rule.
     * @param context Application context for SharedPreferences access
     * @param uuid App uuid
     * @param version App version
     * @param showFrequencyLevel The frequency level rule
     */
    fun isShowFrequencyLevelSatisfied(context: Context, uuid: String, version: String, showFrequencyLevel: ShowFrequencyLevel): Boolean {
        val lastShown = getLastShownTimestamp(context, uuid, version)
        val now = System.currentTimeMillis()
        return when (showFrequencyLevel) {
            ShowFrequencyLevel.ALWAYS -> true
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. A never-shown entry reads 0, so it passes. If
            // the clock moves back, the difference goes negative and this is false.
            ShowFrequencyLevel.DAILY -> now - lastShown >= 24 * 60 * 60 * 1000
            // 604,800,000 ms, which still fits in Int arithmetic.
            ShowFrequencyLevel.WEEKLY -> now - lastShown >= 7 * 24 * 60 * 60 * 1000
            // True only while nothing has been stored for this uuid and version.
            ShowFrequencyLevel.ONCE -> lastShown == 0L
        }
    }

    /**
     * Get the last time the update dialog was shown for uuid+version.
     */
    fun getLastShownTimestamp(context: Context, uuid: String, version: String): Long {
        val prefs = context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
        val key = getLastShownKey(uuid, version)
        // 0 means "never shown", and the frequency rules depend on that.
        return prefs.getLong(key, 0L)
    }

    /**
     * Set the last time the update dialog was shown for uuid+version.
     */
    fun setLastShownTimestamp(context: Context, uuid: String, version: String, timestamp: Long) {
        val prefs = context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
        val key = getLastShownKey(uuid, version)
        prefs.edit().putLong(key, timestamp).apply()
    }

    private fun getLastShownKey(uuid: String, version: String): String {
        // The key includes the version, so a new version starts with no history and is shown
        // again.
        return "last_shown_${uuid}_${version}"
    }
    /**
     * Fetches the app version JSON from the given URL and returns its raw string content.
     * @param jsonUrl The URL to fetch the app version JSON from.
     * @return The JSON string content.
     */
    fun fetchAppVersionJson(jsonUrl: String): String {
        val url = URL(jsonUrl)
        // Blocking network read that throws on I/O failure. Android rejects it on the main thread.
        return url.readText()
    }

    /**
     * Parses the app version JSON string and returns a list of AppVersionInfo.
     * @param jsonString The raw JSON string.
     * @return List of AppVersionInfo objects.
     */
    fun parseAppVersionJson(jsonString: String): List<AppVersionInfo> {
        // The adapter is needed because the JSON carries integer codes rather than enum names.
        val gson = GsonBuilder()
            .registerTypeAdapter(ShowFrequencyLevel::class.java, ShowFrequencyLevelDeserializer())
            .create()
        // Expects a top-level JSON array. Malformed JSON throws.
        val array = gson.fromJson(jsonString, Array<AppVersionInfo>::class.java)
        return array.toList()
    }

    /**
     * Gets the AppVersionInfo for a given platform and app_id from the app version JSON string.
     * @param jsonString The raw JSON string.
     * @param platform The platform to match (e.g., "android").
     * @param appId The app_id to match.
     * @return AppVersionInfo if found, null otherwise.
     */
    fun getAppVersionInfo(jsonString: String, platform: String, appId: String): AppVersionInfo? {
        // Matching ignores case. When entries are duplicated, the first one wins.
        return parseAppVersionJson(jsonString).firstOrNull {
            it.platform.equals(platform, ignoreCase = true) && it.app_id.equals(appId, ignoreCase = true)
        }
    }
}
