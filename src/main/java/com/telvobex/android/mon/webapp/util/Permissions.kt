/*
 * Wraps Android runtime permission checks and requests for four permissions. requestIfNeeded runs
 * onGranted at once when the permission is already granted, shows the rationale dialog first when
 * the system asks for one, and otherwise requests it. Each request stores its callback pair in
 * pending under the request code. The activity's permission result must be passed to
 * onRequestPermissionsResult, which removes that pair and runs one of its callbacks.
 */
package com.telvobex.android.mon.webapp.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R

/**
 * Runtime permissions. A request remembers its callbacks under the permission's request code
 * until the activity hands the result to [onRequestPermissionsResult].
 */
object Permissions {

    enum class Permission(val manifestName: String) {
        EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        AUDIO(Manifest.permission.RECORD_AUDIO),
        POST_NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS),
        CAMERA(Manifest.permission.CAMERA);

        /**
         * Request codes run from 7100 upward in declaration order; for example, AUDIO is 7101, so
         * reordering the enum changes them.
         */
        val requestCode: Int get() = REQUEST_CODE_BASE + ordinal
    }

    enum class CheckResult { GRANTED, DENIED }

    private const val REQUEST_CODE_BASE = 7100

    /**
     * Holds one entry per permission: a second request before the result replaces the first pair,
     * whose callbacks then never run.
     */
    private val pending = mutableMapOf<Int, Pair<() -> Unit, () -> Unit>>()

    fun check(permission: Permission): CheckResult =
        if (ContextCompat.checkSelfPermission(BaseApplication.context, permission.manifestName) == PackageManager.PERMISSION_GRANTED)
            CheckResult.GRANTED
        else
            CheckResult.DENIED

    fun needShowRationaleFor(activity: Activity, permission: Permission): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.manifestName)

    fun showRationaleFor(activity: Activity, rationale: String, onDone: () -> Unit) {
        // The request continues on any dismissal, not only a tap on OK.
        AlertDialog.Builder(activity, R.style.DialogTheme)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onDone() }
            .show()
    }

    fun request(permission: Permission, activity: Activity, onGranted: () -> Unit, onDenied: () -> Unit) {
        pending[permission.requestCode] = Pair(onGranted, onDenied)
        ActivityCompat.requestPermissions(activity, arrayOf(permission.manifestName), permission.requestCode)
    }

    fun requestIfNeeded(required: Permission, activity: Activity, rationale: String, onGranted: () -> Unit, onDenied: () -> Unit) {
        when {
            check(required) == CheckResult.GRANTED -> onGranted()
            needShowRationaleFor(activity, required) ->
                showRationaleFor(activity, rationale) { request(required, activity, onGranted, onDenied) }
            else -> request(required, activity, onGranted, onDenied)
        }
    }

    /**
     * Returns false for a request code that no pending request of this object uses.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        val (onGranted, onDenied) = pending.remove(requestCode) ?: return false
        // An empty result array counts as denied; otherwise every entry must be granted.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) onGranted() else onDenied()
        return true
    }
}
