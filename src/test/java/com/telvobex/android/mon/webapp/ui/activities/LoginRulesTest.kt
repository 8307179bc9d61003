/*
 * Checks the rules behind the login screens through what they show: which screen each node type in
 * alice's list opens, the text for an inactive account, how the error view links HTML anchors and
 * bare mail addresses, and how the new-password checks, confirm error and save button follow the
 * typed text. Each test starts from prepare() and follows started intents with nextStarted and
 * open.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityError
import com.telvobex.android.mon.webapp.ui.Screens.nextStarted
import com.telvobex.android.mon.webapp.ui.Screens.open
import com.telvobex.android.mon.webapp.ui.Screens.prepare
import com.telvobex.android.mon.webapp.ui.Screens.startApp
import com.telvobex.android.mon.webapp.ui.Screens.tap
import com.telvobex.android.mon.webapp.ui.Screens.tapRow
import com.telvobex.android.mon.webapp.ui.Screens.text
import com.telvobex.android.mon.webapp.ui.Screens.type
import com.telvobex.android.mon.webapp.ui.Screens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the login jobs rest on, as the screens show them. */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {
    @Before
    fun start() = prepare()

    @Test
    fun eachNodeTypeOpensItsScreen() {
        val login = startApp()
        login.type(R.id.username, "alice")
        login.tap(R.id.ul_login_submit_button)
        val list = open<ULNodeListActivity>(nextStarted(login))
        // Taps each of the five rows in turn on the same list screen and takes the screen each one
        // starts. Rows 0 and 1 go to the password screen, then come SSO, redirect and inactive.
        val screens = (0..4).map { list.tapRow(R.id.ul_node_list_view, it); nextStarted(list).component!!.className }
        assertEquals(listOf(ULPasswordActivity::class.java, ULPasswordActivity::class.java, ULNodeSSOActivity::class.java,
            ULNodeRedirectActivity::class.java, ULNodeInactiveActivity::class.java).map { it.name }, screens)
    }

    @Test
    fun anInactiveAccountShowsTheAccountStatusString() {
        val login = startApp()
        // Carol's password is correct, but her account is inactive, so the error view shows
        // exactly the account_status_inactive string.
        login.type(R.id.username, "carol")
        login.tap(R.id.ul_login_submit_button)
        val password = open<ULPasswordActivity>(nextStarted(login))
        password.type(R.id.password, "carol-pass")
        password.tap(R.id.ul_password_button_login)
        val inactive = password.getString(R.string.account_status_inactive)
        waitFor { password.text(R.id.error_textview).takeIf { it == inactive } }
    }

    @Test
    fun anErrorKeepsTheLinksOfItsAnchorsBesideTheAddressesFoundInIt() {
        // The app's first screen is a CompositeActivity. Its error handler is called directly with
        // SET and text holding an HTML anchor.
        val login = startApp() as CompositeActivity
        login.onActivityError(CompositeActivityError.SET, "See <a href=\"https://help.webapp.example/faq\">the FAQ</a> or write to help@webapp.example")
        val text = login.findViewById<TextView>(R.id.error_textview).text as Spanned
        // Two links are expected: the anchor's href unchanged, and a mailto: link for the bare
        // address in the plain text. They are sorted, so span order does not matter.
        assertEquals(listOf("https://help.webapp.example/faq", "mailto:help@webapp.example"),
            text.getSpans(0, text.length, URLSpan::class.java).map { it.url }.sorted())
    }

    @Test
    fun newPasswordRulesDriveTheChecksAndTheSaveButtonAndTheServerAnswerShows() {
        // The server refuses this link's ticket on save, as the test's end shows.
        val screen = open<ULNewPasswordActivity>(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://portal.webapp.example/north/game/ng/newPassword?ticket=used-ticket")))
        fun field(container: Int) = screen.findViewById<View>(container).findViewById<EditText>(R.id.password)
        val checks = listOf(R.id.ul_new_password_validation_length_check, R.id.ul_new_password_validation_lowercase_check,
            R.id.ul_new_password_validation_uppercase_check, R.id.ul_new_password_validation_number_check)
        val save = screen.findViewById<Button>(R.id.ul_new_password_button_save_changes)
        // Sets both fields and returns, in the order length, lowercase, uppercase, number, whether
        // each check view is visible.
        fun enter(password: String, confirmation: String = password): List<Boolean> {
            field(R.id.ul_password_field_edit).setText(password)
            field(R.id.ul_password_field_confirm).setText(confirmation)
            return checks.map { screen.findViewById<View>(it).visibility == View.VISIBLE }
        }
        // For "abc", only the lowercase check shows, since three characters fail the length check.
        assertEquals(listOf(false, true, false, false), enter("abc"))
        // With a space, "Abc 1234" shows the case and number checks but not the length check,
        // though it is eight characters long.
        assertEquals(listOf(false, true, true, true), enter("Abc 1234"))
        // 65 characters also hide the length check, so the length rule has an upper bound below
        // 65.
        assertEquals(listOf(false, true, true, true), enter("Abc1" + "x".repeat(61)))
        assertFalse(save.isEnabled)
        // "Abcdefg1" passes all four checks, but a different confirmation keeps save disabled and
        // shows the confirm error label.
        assertEquals(listOf(true, true, true, true), enter("Abcdefg1", "Abcdefg2"))
        assertFalse(save.isEnabled)
        assertEquals(screen.getString(R.string.ul_new_password_confirm_error_label), screen.text(R.id.ul_new_password_confirm_error))
        // Once the two fields match, save is enabled. The server's answer for the used ticket
        // appears in the same confirm error view.
        enter("Abcdefg1")
        assertTrue(save.isEnabled)
        save.performClick()
        val invalid = screen.getString(R.string.error_new_password_ticket_invalid)
        waitFor { screen.text(R.id.ul_new_password_confirm_error).takeIf { it == invalid } }
    }
}
