/*
 * A zip/postal code search screen. It checks the length of the entered code, asks
 * LACSearchNodeViewModel to search, and then reacts to the result it observes. Its plugins are
 * registered at construction. onCreate assigns the view model and its observer before wiring the
 * button and keyboard action that call search(). A LOADING result starts the loading state. A
 * successful result clears any error and opens the library list. A null or ERROR result ends
 * loading and shows an error message.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.ui.TextViewHelper
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityError
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.FooterSupportPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.HideKeyboardPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.LoadingPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.TextEditClearPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ToolbarPlugin
import com.telvobex.android.mon.webapp.ui.view_models.LACSearchNodeViewModel
import com.telvobex.android.mon.webapp.util.Result
import java.lang.ref.WeakReference

class LACSearchNodeActivity : CompositeActivity() {
    private lateinit var lacSearchNodeViewModel: LACSearchNodeViewModel

    /**
     * Plugins are added in the initializer, so they are in place before CompositeActivity's
     * onCreate runs; TextEditClearPlugin is bound to the same zip code field that search() reads.
     */
    init {
        addCompositePlugin(ToolbarPlugin(WeakReference(this), R.string.lac_search_toolbar_title))
        addCompositePlugin(FooterSupportPlugin(WeakReference(this)))
        addCompositePlugin(HideKeyboardPlugin(WeakReference(this)))
        addCompositePlugin(LoadingPlugin(WeakReference(this)))
        addCompositePlugin(TextEditClearPlugin(WeakReference(this), R.id.lac_zipcode_query))
    }

    override fun getContentView(): Int {
        return R.layout.activity_lac_search_node
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // initObservers assigns the lateinit view model that search() uses, so it has to run
        // before any control can trigger a search.
        initObservers()
        initControls()
    }

    private fun initObservers() {
        // ViewModelProvider scoped to this activity returns the same view model across
        // configuration changes; observing with this ties delivery to the activity lifecycle.
        lacSearchNodeViewModel = ViewModelProvider(this).get(LACSearchNodeViewModel::class.java)
        lacSearchNodeViewModel.searchNodeResult.observe(this) { result ->
            if (result != null && result.status != Result.Status.ERROR) {
                if (result.status == Result.Status.LOADING) {
                    applyState(CompositeActivityState.LOADING_START)
                } else {
                    onActivityError(CompositeActivityError.CLEAR)
                    applyState(CompositeActivityState.LOADING_FINISH)

                    // Null data becomes an empty list, so the library list still opens, with zero
                    // entries.
                    val libraries = result.data ?: listOf()
                    val zipCodeQuery = findViewById<EditText>(R.id.lac_zipcode_query)
                        // The query is read from the field when the result arrives, not when the
                        // search was sent, so any edit made meanwhile is what gets passed on.
                        ActivityRouter.openLACLibraryList(this, zipCodeQuery.text.toString(), libraries)
                }
            } else {
                applyState(CompositeActivityState.LOADING_FINISH)

                // Falls back to WebAppError.unknown's message when the result is null or carries
                // no error message.
                val errorMessage = result?.error?.message ?: WebAppError.unknown.message
                onActivityError(CompositeActivityError.SET, errorMessage)
            }
        }
    }

    private fun initControls() {
        TextViewHelper.updateTextViewWithHtml(
            this, R.id.lac_search_nodes_description, R.string.lac_search_nodes_description
        )

        // The keyboard's search action runs the same search as the button; returning true consumes
        // it, and any other action returns false so default handling goes on.
        findViewById<EditText>(R.id.lac_zipcode_query).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    search()
                    true
                }
                else -> false
            }
        }

        findViewById<Button>(R.id.lac_search_button).apply {
            text = getString(R.string.lac_search_button)
            setOnClickListener {
                search()
            }
        }
    }

    fun search() {
        val zipCodeQuery = findViewById<EditText>(R.id.lac_zipcode_query)
        // Only the character count is tested: "123" sets the field error and sends no request,
        // while "A1B2" is passed to the view model.
        if (zipCodeQuery.text.toString().length < 4) {
            zipCodeQuery.error = "Zip/postal code must be at least 4 alpha-numeric characters"
        } else {
            lacSearchNodeViewModel.searchNode(zipCodeQuery.text.toString())
        }
    }
}
