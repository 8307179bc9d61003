package com.telvobex.android.mon.webapp.ui.activities

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

/**
 * Used by screens that launch an activity for a result. They expose the launcher together with a
 * context to launch from.
 */
interface StartForResultActivity {
    /**
     * The ActivityResultLauncher must be registered onCreate
     * */
    val activityResultLauncher: ActivityResultLauncher<Intent>
    /**
    * Could be 'this' from an Activity or 'context' from a Fragment
    * */
    val presenterContext: Context
}
