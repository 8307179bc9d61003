/*
 * Runs the login flows from the app's start: username lookup, password login, relogin through the
 * event bus, SSO, QR code and app-link login, forgotten and new passwords, and help and support.
 * Each test resets through prepare(). It then walks the screens by taking the intent a screen
 * started (nextStarted) and building its target (open), so every step runs the real activity
 * against the backend server. Success is judged the same way throughout: MainActivity is started
 * and the stored current user's login matches. The relogin test registers the class itself on the
 * app's event bus to collect the result events.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.BarcodeFormat
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.login.ULNode
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.ui.Screens.CENTRAL
import com.telvobex.android.mon.webapp.ui.Screens.nextStarted
import com.telvobex.android.mon.webapp.ui.Screens.open
import com.telvobex.android.mon.webapp.ui.Screens.prepare
import com.telvobex.android.mon.webapp.ui.Screens.startApp
import com.telvobex.android.mon.webapp.ui.Screens.startMain
import com.telvobex.android.mon.webapp.ui.Screens.tap
import com.telvobex.android.mon.webapp.ui.Screens.tapRow
import com.telvobex.android.mon.webapp.ui.Screens.text
import com.telvobex.android.mon.webapp.ui.Screens.token
import com.telvobex.android.mon.webapp.ui.Screens.type
import com.telvobex.android.mon.webapp.ui.Screens.waitFor
import com.telvobex.android.mon.webapp.ui.view_models.ULPasswordViewModel
import events.PasswordRequiredEvent
import events.PasswordRequiredResultEvent
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The login jobs of issue 5, from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * Compared against the class name of a started intent's component to tell that the main screen
     * was reached.
     */
    private val main = MainActivity::class.java.name
    /**
     * Filled by onPasswordResult in the order events are posted, and only while the test is
     * registered on the bus. The relogin test reads index 0 and then index 1.
     */
    private val results = mutableListOf<PasswordRequiredResultEvent>()

    /**
     * EventBus calls this for every PasswordRequiredResultEvent posted while this object is
     * registered.
     */
    @Subscribe
    fun onPasswordResult(event: PasswordRequiredResultEvent) {
        results.add(event)
    }

    @Before
    fun start() = prepare()

    /**
     * Starts the app at its first screen, types the username and submits it. It returns that
     * screen for the caller to follow.
     */
    private fun lookUp(username: String) = startApp().apply {
        type(R.id.username, username)
        tap(R.id.ul_login_submit_button)
    }

    /**
     * Null while no user is stored as current.
     */
    private fun current() = AppDatabase.getAppDatabase().currentUser?.login

    private fun appLink(token: String) = "tl://application?authLink=" + Uri.encode("${CENTRAL}moba?jwt=$token")

    @Test
    fun usernameLookupOpensTheNodeOrTheListOrShowsTheError() {
        // Three usernames take three routes. "nobody" shows the wrong-username error on the same
        // screen; ifEmpty maps the still-empty view to null so waitFor keeps polling. "bob" goes
        // straight to the password screen, and "alice" opens a node list.
        val login = lookUp("nobody")
        assertEquals(login.getString(R.string.error_wrong_username), waitFor { login.text(R.id.error_textview).ifEmpty { null } })
        login.type(R.id.username, "bob")
        login.tap(R.id.ul_login_submit_button)
        assertEquals(ULPasswordActivity::class.java.name, nextStarted(login).component!!.className)
        login.type(R.id.username, "alice")
        login.tap(R.id.ul_login_submit_button)
        val list = open<ULNodeListActivity>(nextStarted(login))
        // Row 1 of alice's node list carries the node id "north".
        list.tapRow(R.id.ul_node_list_view, 1)
        @Suppress("DEPRECATION")
        assertEquals("north", nextStarted(list).getParcelableExtra<ULNode>("node")!!.id)
    }

    @Test
    fun passwordLoginReachesTheMainScreen() {
        val password = open<ULPasswordActivity>(nextStarted(lookUp("bob")))
        // Tapping login with no password typed leaves the view model's loginResult null, even
        // after the looper has idled.
        password.tap(R.id.ul_password_button_login)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ViewModelProvider(password)[ULPasswordViewModel::class.java].loginResult.value)
        password.type(R.id.password, "wrong")
        password.tap(R.id.ul_password_button_login)
        // Only the text before the first '[' of the wrong-password string is matched, as a prefix
        // of what the screen shows.
        val wrong = password.getString(R.string.login_status_wrong_password).substringBefore('[')
        waitFor { password.text(R.id.error_textview).takeIf { it.startsWith(wrong) } }
        password.type(R.id.password, "bob-pass")
        password.tap(R.id.ul_password_button_login)
        // A correct password goes through ULLoginActivity, which then starts the main screen and
        // stores bob as the current user.
        val login = open<ULLoginActivity>(nextStarted(password))
        assertEquals(main, nextStarted(login).component!!.className)
        assertEquals("bob", current())
    }

    @Test
    fun reloginAnswersWithTheTokenOrWithNone() {
        val app = BaseApplication.instance
        // Registers this test so onPasswordResult collects the answers. The test unregisters at
        // its end.
        app.eventBus.register(this)
        // startMain gives the main screen with its first routing drained, so the next intent it
        // starts is the relogin screen asked for by the event.
        val mainScreen = startMain().first
        // Bob's user is built by hand with his UUID, login and node, rather than looked up.
        val bob = UserData("b0b00000-0000-4000-8000-000000000002").apply { login = "bob"; node = CENTRAL }
        app.eventBus.post(PasswordRequiredEvent(bob))
        val relogin = open<ULPasswordActivity>(nextStarted(mainScreen))
        relogin.type(R.id.password, "bob-pass")
        relogin.tap(R.id.ul_password_button_login)
        // The first answer carries a token whose userUUID is bob's, and the relogin screen
        // finishes itself.
        assertEquals(bob.uuid, waitFor { results.firstOrNull() }.token!!.userUUID)
        assertTrue(relogin.isFinishing)
        // Reopens the password screen with the same intent. Pressing back then posts a second
        // answer, this time with no token.
        val again = open<ULPasswordActivity>(relogin.intent)
        again.onBackPressedDispatcher.onBackPressed()
        assertNull(results[1].token)
        assertTrue(again.isFinishing)
        app.eventBus.unregister(this)
    }

    @Test
    fun ssoNodeOpensItsPortalAndTheLinkBackLogsIn() {
        // In alice's list, row 4 is the inactive node and row 2 the SSO node (see LoginRulesTest).
        // The same list screen is reused after the inactive screen's back button.
        val list = open<ULNodeListActivity>(nextStarted(lookUp("alice")))
        list.tapRow(R.id.ul_node_list_view, 4)
        val inactive = open<ULNodeInactiveActivity>(nextStarted(list))
        assertTrue(inactive.text(R.id.ul_node_inactive_description).isNotEmpty())
        inactive.tap(R.id.ul_button_back_to_login)
        assertEquals(ULLoginActivity::class.java.name, nextStarted(inactive).component!!.className)
        list.tapRow(R.id.ul_node_list_view, 2)
        val sso = open<ULNodeSSOActivity>(nextStarted(list))
        sso.tap(R.id.ul_node_sso_button)
        // The SSO button starts a view intent for the east node's logout URL.
        assertEquals("https://portal.webapp.example/east/logout", nextStarted(sso).dataString)
        // The return from the portal is simulated as a VIEW intent for ssoTicketLogin with a
        // ticket, opened directly on ULLoginActivity.
        val back = open<ULLoginActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.webapp.example/east/ssoTicketLogin?ticket=sso-alice-east")))
        assertEquals(main, nextStarted(back).component!!.className)
        assertEquals("alice", current())
    }

    @Test
    fun qrCodeWithAnAppLinkLogsInAndAnyOtherShowsAnError() {
        val login = startApp()
        // Camera permission is granted on the shadow application before any scan.
        shadowOf(login.application).grantPermissions(Manifest.permission.CAMERA)
        // Simulates one scanner round trip. It taps scan and takes the for-result request, then
        // discards the next plain started entry so a later nextStarted doesn't return the scanner
        // intent. It builds QrScanActivity with that request, feeds it a QR result and hands its
        // result code and intent back to the login screen.
        fun scan(code: String) {
            login.tap(R.id.scan_qr_button)
            val request = waitFor { shadowOf(login).nextStartedActivityForResult }.intent
            shadowOf(login).nextStartedActivity
            val scanner = Robolectric.buildActivity(QrScanActivity::class.java, request).setup().get()
            scanner.handleResult(com.google.zxing.Result(code, null, null, BarcodeFormat.QR_CODE))
            shadowOf(login).receiveResult(request, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        }
        // Text that is not an app link shows qr_read_error, while a link carrying alice's fresh
        // token logs her in.
        scan("hello")
        assertEquals(login.getString(R.string.qr_read_error), login.text(R.id.error_textview))
        scan(appLink(token("alice", "alice-pass")))
        assertEquals(main, nextStarted(login).component!!.className)
        assertEquals("alice", current())
    }

    @Test
    fun appLinkWithAnAuthLinkLogsIn() {
        // A link with an empty jwt parameter and no authLink only shows a toast.
        open<ULLoginActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("tl://application?jwt=")))
        assertEquals("Unable to log in with app link: incorrect parameters", ShadowToast.getTextOfLatestToast())
        val login = open<ULLoginActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(appLink(token("bob", "bob-pass")))))
        assertEquals(main, nextStarted(login).component!!.className)
        assertEquals("bob", current())
    }

    @Test
    fun forgotPasswordSendsTheMailOrShowsWhyNot() {
        // Dave's lookup leads to the password screen, and its forgot-password button opens the
        // forgot screen with his details.
        val password = open<ULPasswordActivity>(nextStarted(lookUp("dave")))
        password.tap(R.id.ul_button_forgot_password)
        val forgot = open<ULForgotActivity>(nextStarted(password))
        // Waits until the send button is enabled before tapping it.
        fun send(screen: ULForgotActivity) {
            waitFor { screen.findViewById<Button>(R.id.ul_forgot_button_send).takeIf { it.isEnabled } }
            screen.tap(R.id.ul_forgot_button_send)
        }
        send(forgot)
        val sent = open<ULEmailSentActivity>(nextStarted(forgot))
        assertTrue(sent.intent.getBooleanExtra("email_sent", false))
        // A second forgot screen is started by hand for the username "nobody" on the central node.
        // The server answers with the unknown-username error.
        val unknown = open<ULForgotActivity>(Intent(password, ULForgotActivity::class.java)
            .putExtra("username", "nobody").putExtra("node_url", CENTRAL))
        send(unknown)
        val error = unknown.getString(R.string.error_restore_password_username_unknown)
        waitFor { unknown.text(R.id.error_textview).takeIf { it == error } }
    }

    @Test
    fun newPasswordFromTheMailedLinkLogsIn() {
        // The mailed reset link with its ticket is opened directly on ULNewPasswordActivity.
        val screen = open<ULNewPasswordActivity>(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://portal.webapp.example/north/game/ng/newPassword?ticket=reset-dave-north")))
        // Both fields hold an inner view with the same id, R.id.password, so each is found inside
        // its own container. "Dave2Pass" has nine characters with an upper case letter, lower case
        // letters and a digit.
        for (field in listOf(R.id.ul_password_field_edit, R.id.ul_password_field_confirm))
            screen.findViewById<android.view.View>(field).findViewById<android.widget.EditText>(R.id.password).setText("Dave2Pass")
        screen.tap(R.id.ul_new_password_button_save_changes)
        val login = open<ULLoginActivity>(nextStarted(screen))
        assertEquals(main, nextStarted(login).component!!.className)
        assertEquals("dave", current())
    }

    @Test
    fun helpOpensTheHelpPageAndSupportOpensOutside() {
        val login = startApp()
        login.tap(R.id.show_help)
        val help = open<HelpActivity>(nextStarted(login))
        // Help loads a bundled asset. Opening that asset next throws if the file is not in the
        // app's assets.
        val page = shadowOf(help.findViewById<WebView>(R.id.help_webview)).lastLoadedUrl
        assertEquals("file:///android_asset/help/new_user.html", page)
        help.assets.open("help/new_user.html").close()
        help.tap(R.id.button_close)
        assertTrue(help.isFinishing)
        login.tap(R.id.contact_support)
        // Contact support starts a view intent whose data is the support URL string.
        assertEquals(login.getString(R.string.login_contact_support_url), nextStarted(login).dataString)
    }
}
