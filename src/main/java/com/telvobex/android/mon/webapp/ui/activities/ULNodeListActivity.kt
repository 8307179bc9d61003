/*
 * Shows the nodes passed in the launching intent as a list, or hides the list and shows an error
 * text, depending on AppConfig.isCL150(), the username and the optional base URL. The username,
 * base URL and node list all come from intent extras read in onCreate. The list is filled through
 * listAdapter, and picking a row opens that node through ActivityRouter. If the base URL matches
 * one of the nodes, that node is opened at once, with no tap needed. The plugins are added in the
 * initializer, so they are in place before the base class's onCreate runs.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telvobex.android.mon.webapp.AppConfig
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.login.ULNode
import com.telvobex.android.mon.webapp.rest.ServerApi
import com.telvobex.android.mon.webapp.ui.NoLastDividerDecoration
import com.telvobex.android.mon.webapp.ui.TextViewHelper
import com.telvobex.android.mon.webapp.ui.ULNodeListAdapter
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackButtonPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.FooterSupportPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ToolbarPlugin
import com.telvobex.android.mon.webapp.util.ulUsernameClean
import com.telvobex.android.mon.webapp.util.isULUsernameTestCELA

import java.lang.ref.WeakReference

@Suppress("LocalVariableName")
class ULNodeListActivity : CompositeActivity() {
    companion object {
        internal val TAG = "ULNodeListActivity"
    }

    /**
     * This default lasts only until onCreate. The "username" extra is required there: the !!
     * throws if it is missing.
     */
    var username: String = "unknown"

    /**
     * Null when the intent has no "base_url" extra. In that case no node is opened automatically,
     * and the test-node check gets an empty string.
     */
    var baseUrl:String? = null

    private val listAdapter = ULNodeListAdapter()

    init {
        addCompositePlugin(ToolbarPlugin(WeakReference(this)))
        addCompositePlugin(BackButtonPlugin(WeakReference(this)))
        addCompositePlugin(FooterSupportPlugin(WeakReference(this)))
    }

    override fun getContentView(): Int = R.layout.activity_ul_node_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get the username from the intent
        username = intent.getStringExtra("username")!!

        baseUrl = intent.getStringExtra("base_url")

        val listView = findViewById<RecyclerView>(R.id.ul_node_list_view)

        // On API 33 and later the typed overload is used, and the deprecated untyped one on older
        // versions. In both cases a missing "node_list" extra throws at the !!.
        val nodeList: List<ULNode> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra("node_list",
                    ULNode::class.java)!!
            } else {
                @Suppress("deprecation")
                intent.getParcelableArrayListExtra("node_list")!!
            }.toList()

        val descriptionResId: Int

        // The error branch runs only when all three checks hold. For example, if isCL150() returns
        // false, the list is shown for any username or base URL.
        if(AppConfig.isCL150() &&! username.isULUsernameTestCELA() && !ServerApi.isTestNode(baseUrl ?: "")) {
            listView.visibility = View.GONE
            descriptionResId = R.string.ul_node_list_error
        } else {
            listView.visibility = View.VISIBLE
            // Set up the list view:
            listView.layoutManager = LinearLayoutManager(this)
            listAdapter.setNodes(nodeList)

            // The divider drawable must exist, because the !! throws if getDrawable returns null.
            val drawable = ContextCompat.getDrawable(this, R.drawable.list_divider)!!

            // Show a divider between the list items (but not for the last list item)
            listView.addItemDecoration(NoLastDividerDecoration(drawable))
            listView.adapter = listAdapter


            // Set the click listener for the node list
            listAdapter.setOnNodeSelectListener { node ->
                ActivityRouter.openULNode(this@ULNodeListActivity, username, node,true)
            }

            // Example: if base_url matches the base URL of one listed node, that node opens
            // straight away as if its row had been tapped. If nothing matches, the list simply
            // stays on screen.
            if(baseUrl !=null) {
                val nodeByBaseUrl = ULNode.getNodeByBaseUrl(nodeList, baseUrl!!)
                if( nodeByBaseUrl != null) {
                    ActivityRouter.openULNode(this@ULNodeListActivity, username, nodeByBaseUrl,true)
                }
            }
            descriptionResId= R.string.ul_node_list_description
        }

        // descriptionResId is set in both branches. The "[username]" placeholder in either text is
        // replaced with the cleaned username.
        TextViewHelper.updateTextViewWithHtml(this, R.id.ul_node_list_description, descriptionResId,
            mapOf("[username]" to username.ulUsernameClean))

        // Logs each node as "title - serviceUrl; " under MainActivity's tag.
        Log.d(MainActivity.TAG, "Node list: " + nodeList.map { "${it.title} - ${it.serviceUrl}; " })
    }
}
