package com.telvobex.android.mon.webapp.update

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.BackendServer

/** The version notice read from the backend stand-in (stubs/backend). */
@RunWith(RobolectricTestRunner::class)
class AppVersionCheckerTest {
    @Before
    fun startBackend() = BackendServer.start()

    @Test
    fun showsTheNoticeForThisVersion() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val owner = ProcessLifecycleOwner.get()
        AppVersionChecker.onStart(owner)
        AppVersionChecker.onActivityResumed(activity)
        AppVersionChecker.onResume(owner)
        var dialog: AlertDialog? = null
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            dialog = ShadowAlertDialog.getLatestAlertDialog()
            if (dialog != null) break
            Thread.sleep(50)
        }
        assertEquals("Update available", shadowOf(dialog).title)
    }
}
