package com.telvobex.android.mon.webapp.ui.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.login.ULNode
import com.telvobex.android.mon.webapp.rest.entity.Library
import events.PasswordRequiredEvent

/**
 * Opens the app's screens with the extras each one reads.
 */
object ActivityRouter {

    /**
     * The username screen. With clearHistory it starts a fresh task; otherwise it returns to an
     * open username screen, or opens one.
     */
    fun openInitial(activity: Activity, clearHistory: Boolean) {
        activity.startActivity(Intent(activity, ULLoginActivity::class.java).apply {
            flags = if (clearHistory) Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            else Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
    }

    /**
     * The username screen with the "login" extra {username, nodeUrl, token}: with a token it logs
     * in, with only a node it looks the username up there.
     */
    fun openLogin(
        context: Activity,
        isSubscribing: Boolean = false,
        username: String? = null,
        nodeUrl: String? = null,
        token: String? = null,
    ) {
        context.startActivity(Intent(context, ULLoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("login", arrayOf(username, nodeUrl, token))
        })
    }

    /**
     * Picks the node's screen by its type: password, SSO portal, inactive or redirect notice.
     */
    fun openULNode(activity: Activity, username: String, node: ULNode, hasMoreNodes: Boolean) {
        val screen = when (node.type) {
            ULNode.SpecialType.none -> ULPasswordActivity::class.java
            ULNode.SpecialType.sso -> ULNodeSSOActivity::class.java
            ULNode.SpecialType.inactive -> ULNodeInactiveActivity::class.java
            ULNode.SpecialType.redirect -> ULNodeRedirectActivity::class.java
        }
        activity.startActivity(Intent(activity, screen)
            .putExtra("username", username)
            .putExtra("node", node)
            .putExtra("has_more_nodes", hasMoreNodes))
    }

    fun openULNodeList(activity: Activity, username: String, nodes: List<ULNode>, baseUrl: String?) {
        activity.startActivity(Intent(activity, ULNodeListActivity::class.java)
            .putExtra("username", username)
            .putParcelableArrayListExtra("node_list", ArrayList(nodes))
            .putExtra("base_url", baseUrl))
    }

    fun openULForgot(activity: Activity, username: String, nodeUrl: String) {
        activity.startActivity(Intent(activity, ULForgotActivity::class.java)
            .putExtra("username", username)
            .putExtra("node_url", nodeUrl))
    }

    fun openULEmailSent(activity: Activity, username: String, emailSent: Boolean) {
        activity.startActivity(Intent(activity, ULEmailSentActivity::class.java)
            .putExtra("username", username)
            .putExtra("email_sent", emailSent))
    }

    /**
     * The password screen in relogin mode; it answers with a PasswordRequiredResultEvent.
     */
    fun openPasswordForResult(activity: Activity, login: String, node: String, actionType: PasswordRequiredEvent.ActionType) {
        activity.startActivity(Intent(activity, ULPasswordActivity::class.java)
            .putExtra("username", login)
            .putExtra("node_url", node)
            .putExtra("relogin_action_type", actionType))
    }

    fun openQrScanner(activity: StartForResultActivity) {
        activity.activityResultLauncher.launch(Intent(activity.presenterContext, QrScanActivity::class.java)
            .putExtra("ACTIVITY_REQUEST_CODE", ULLoginActivity.QR_AUTH_REQUEST_CODE))
    }

    /**
     * Opens the url outside the app.
     */
    fun openWebPage(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun openHelpNewUser(activity: Activity) {
        activity.startActivity(Intent(activity, HelpActivity::class.java)
            .putExtra(HelpActivity.EXTRA_HELP_URL, BaseApplication.instance.getHelpFileUrl(R.string.help_new_user)))
    }

    /**
     * Returns to the main screen, closing the screens above it; uri is the page it is to open.
     */
    fun openMain(activity: Activity, uri: Uri? = null) {
        activity.startActivity(Intent(activity, MainActivity::class.java).apply {
            data = uri
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
        activity.finish()
    }

    fun openLACLibraryList(activity: Activity, zip: String, libraries: List<Library>) {
        activity.startActivity(Intent(activity, LACLibraryListActivity::class.java)
            .putExtra("zip", zip)
            .putParcelableArrayListExtra("libraries", ArrayList(libraries)))
    }
}
