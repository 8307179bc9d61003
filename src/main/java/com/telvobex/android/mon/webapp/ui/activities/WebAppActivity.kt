/*
 * Shared base holding a 2000 ms back-press window and last-press time.
 */
package com.telvobex.android.mon.webapp.ui.activities

import androidx.appcompat.app.AppCompatActivity

abstract class WebAppActivity : AppCompatActivity() {
    protected val timeInterval: Int = 2000
    protected var lastBackPressTime: Long = 0
}
