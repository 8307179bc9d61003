package com.telvobex.android.mon.webapp.ui.activities.composite

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.telvobex.android.mon.webapp.ui.activities.StartForResultActivity

/**
 * A screen made of plugins: it sets its content view, then hands its states, errors, new intents
 * and activity results to every plugin in the order they were added.
 */
abstract class CompositeActivity : AppCompatActivity(), StartForResultActivity {
    private val plugins = mutableListOf<CompositePlugin>()

    protected val TAG: String = javaClass.simpleName

    /**
     * The started activity echoes its request code in the "ACTIVITY_REQUEST_CODE" extra.
     */
    override val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data ?: Intent()
            val requestCode = data.getIntExtra("ACTIVITY_REQUEST_CODE", -1)
            plugins.forEach { it.onActivityResult(requestCode, result.resultCode, data) }
        }

    override val presenterContext: Context
        get() = this

    @LayoutRes
    abstract fun getContentView(): Int

    fun addCompositePlugin(plugin: CompositePlugin) {
        plugins.add(plugin)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentView())
        applyState(CompositeActivityState.CREATE)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { newIntent -> plugins.forEach { it.onNewIntent(newIntent) } }
    }

    fun applyState(state: CompositeActivityState) {
        plugins.forEach { it.onActivityState(state) }
    }

    fun onActivityError(errorType: CompositeActivityError, errorText: String? = null) {
        plugins.forEach { it.onActivityError(errorType, errorText) }
    }
}
