/*
 * Tests that AppVersionChecker, once its process lifecycle callbacks run, shows a version notice
 * dialog with the expected title, body and buttons. The test then moves through screens: each time
 * the current activity pauses and a new one is set up, the old dialog is hidden and a new one is
 * shown on the new activity. After the negative button is clicked, later screens get no dialog.
 */
package com.telvobex.android.mon.webapp.update

import android.app.Activity
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Looper
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import com.telvobex.android.mon.webapp.ui.Screens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.BackendServer

/** The version notice read from the backend stand-in (stubs/backend), as each screen resumes. */
@RunWith(RobolectricTestRunner::class)
class AppVersionCheckerTest {
    @Test
    fun theNoticeShowsItsTextsAndMovesToEachNextScreenUntilClosed() {
        // The server is started before the checker's callbacks run.
        BackendServer.start()
        var screen = Robolectric.buildActivity(Activity::class.java).setup()
        // These lifecycle callbacks are called by hand, onStart before onResume, instead of being
        // driven by the process.
        AppVersionChecker.onStart(ProcessLifecycleOwner.get())
        AppVersionChecker.onResume(ProcessLifecycleOwner.get())
        // The latest dialog is null until the notice appears.
        val shown = waitFor { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals("Update available", shadowOf(shown).title)
        // The body text sits in a TextView that is the first child of the ScrollView set as the
        // dialog's view.
        val body = ((shadowOf(shown).view as ScrollView).getChildAt(0) as TextView).text.toString()
        assertEquals("A new version of the app is ready in the store.", body)
        assertEquals("OK" to "Go To Google Play",
            shown.getButton(DialogInterface.BUTTON_NEGATIVE).text to shown.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // Two rounds are run. Each checks that the previous dialog stops showing and that the new
        // one is showing with the new activity as its base context.
        for (next in 1..2) {
            screen.pause()
            val previous = ShadowAlertDialog.getLatestAlertDialog()
            screen = Robolectric.buildActivity(Activity::class.java).setup()
            assertFalse(previous.isShowing)
            val moved = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(true to screen.get(), moved.isShowing to (moved.context as ContextWrapper).baseContext)
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling lets the click's posted work run before the next pause.
        shadowOf(Looper.getMainLooper()).idle()
        screen.pause()
        val closed = ShadowAlertDialog.getLatestAlertDialog()
        Robolectric.buildActivity(Activity::class.java).setup()
        // No new dialog was created and the closed one stays hidden, so the notice does not come
        // back.
        assertEquals(closed to false, ShadowAlertDialog.getLatestAlertDialog() to closed.isShowing)
    }
}
