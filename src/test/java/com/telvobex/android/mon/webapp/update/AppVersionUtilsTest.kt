/*
 * Tests AppVersionUtils in three parts. The first is how each ShowFrequencyLevel compares a stored
 * last-shown time, kept per notice uuid and per version, against now. The second is how a notice
 * is picked from JSON by platform and app id. The third is how frequency codes and version lists
 * are read. Timestamps are written to the Robolectric application context, so each case uses its
 * own uuid to keep its history apart.
 */
package com.telvobex.android.mon.webapp.update

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppVersionUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * One hour in milliseconds. It is used to place stored timestamps just before or after each
     * level's wait.
     */
    private val hour = 60 * 60 * 1000L

    /**
     * The uuid includes the level and the age, so no two cases share a history. With ago null,
     * nothing is stored: for example ONCE with null checks a uuid that was never shown.
     */
    private fun shownAgo(level: ShowFrequencyLevel, ago: Long?): Boolean {
        val uuid = "notice-$level-$ago"
        if (ago != null) AppVersionUtils.setLastShownTimestamp(context, uuid, "1.5.2", System.currentTimeMillis() - ago)
        return AppVersionUtils.isShowFrequencyLevelSatisfied(context, uuid, "1.5.2", level)
    }

    @Test
    fun eachFrequencyLevelWaitsItsTime() {
        // ONCE stays refused even a year later. DAILY refuses at 23 hours and allows at 25 hours.
        // WEEKLY refuses at 6 days and allows at 8 days.
        assertTrue(shownAgo(ShowFrequencyLevel.ALWAYS, 0))
        assertTrue(shownAgo(ShowFrequencyLevel.ONCE, null))
        assertFalse(shownAgo(ShowFrequencyLevel.ONCE, 365 * 24 * hour))
        assertFalse(shownAgo(ShowFrequencyLevel.DAILY, 23 * hour))
        assertTrue(shownAgo(ShowFrequencyLevel.DAILY, 25 * hour))
        assertFalse(shownAgo(ShowFrequencyLevel.WEEKLY, 6 * 24 * hour))
        assertTrue(shownAgo(ShowFrequencyLevel.WEEKLY, 8 * 24 * hour))
        // The history is kept per version, so a new version is shown again.
        AppVersionUtils.setLastShownTimestamp(context, "notice", "1.5.1", System.currentTimeMillis())
        assertTrue(AppVersionUtils.isShowFrequencyLevelSatisfied(context, "notice", "1.5.2", ShowFrequencyLevel.ONCE))
    }

    @Test
    fun theNoticeForThisAppReadsItsFrequencyCode() {
        // u1 is skipped because its platform is iOS. u2 matches even though its platform and
        // app_id differ in letter case. u2 is chosen over the later u3, and its code "3", given as
        // a string, is read as WEEKLY.
        val json = """[
            {"uuid": "u1", "platform": "iOS", "app_id": "com.telvobex.android.mon.webapp.tl", "version": ["1.5.2"], "show_frequency_level": 4},
            {"uuid": "u2", "platform": "ANDROID", "app_id": "COM.TELVOBEX.ANDROID.MON.WEBAPP.TL", "version": ["1.5.2"], "show_frequency_level": "3"},
            {"uuid": "u3", "platform": "Android", "app_id": "com.telvobex.android.mon.webapp.tl", "version": ["1.5.2"], "show_frequency_level": 2}
        ]"""
        val info = AppVersionUtils.getAppVersionInfo(json, "Android", "com.telvobex.android.mon.webapp.tl")!!
        assertEquals("u2" to ShowFrequencyLevel.WEEKLY, info.uuid to info.show_frequency_level)
        // A code of 9 and a code of "soon" both fall back to ALWAYS.
        val levels = AppVersionUtils.parseAppVersionJson(
            """[{"show_frequency_level": 9}, {"show_frequency_level": "soon"}]"""
        ).map { it.show_frequency_level }
        assertEquals(List(2) { ShowFrequencyLevel.ALWAYS }, levels)
        assertTrue(AppVersionUtils.isVersionInVersionsToShow(info.version, "1.5.2"))
        assertFalse(AppVersionUtils.isVersionInVersionsToShow(listOf("1.5.2.0", "1.5"), "1.5.2"))
    }
}
