/*
 * Shows the libraries passed in the "libraries" extra and opens LACRegisterActivity with the
 * chosen one in its "library" extra. The plugins are added in the constructor so they exist before
 * the base onCreate inflates the layout and applies CREATE, which is when the toolbar and back
 * button bind to it.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.rest.entity.Library
import com.telvobex.android.mon.webapp.ui.LACLibraryListAdapter
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackButtonPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ToolbarPlugin
import java.lang.ref.WeakReference

/**
 * The libraries found for a zip code; choosing one opens its sign-up page.
 */
class LACLibraryListActivity : CompositeActivity() {

    private val listAdapter = LACLibraryListAdapter()

    init {
        addCompositePlugin(ToolbarPlugin(WeakReference(this), R.string.lac_search_toolbar_title))
        addCompositePlugin(BackButtonPlugin(WeakReference(this)))
    }

    /**
     * The base class inflates this in onCreate; it must contain lac_library_list and the
     * button_back that BackButtonPlugin looks up.
     */
    override fun getContentView(): Int = R.layout.activity_lac_library_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 33 and up use the typed overload; older releases use the deprecated untyped one. A
        // missing extra gives an empty list.
        val libraries: List<Library> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra("libraries", Library::class.java)
            } else {
                @Suppress("deprecation")
                intent.getParcelableArrayListExtra("libraries")
            } ?: emptyList()

        listAdapter.setLibraries(libraries)
        listAdapter.setOnLibrarySelectListener { library ->
            startActivity(Intent(this, LACRegisterActivity::class.java).putExtra("library", library))
        }
        findViewById<RecyclerView>(R.id.lac_library_list).run {
            layoutManager = LinearLayoutManager(this@LACLibraryListActivity)
            adapter = listAdapter
        }
    }
}
