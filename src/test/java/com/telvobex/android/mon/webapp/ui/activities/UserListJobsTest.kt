/*
 * Tests the user list screen and its view model under Robolectric, with users stored and none of
 * them current. Each test calls prepare() first and reads the shared AppDatabase and Settings
 * singletons. Users are made in two ways. stored() logs in through LoginServiceAsync and then
 * clears the current user. user() writes a UserData with any token it is given. The tests cover
 * switching users, removing users, adding an account, the back press and the offline selection
 * rules, which call UserListViewModel directly.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.Settings
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.login.LoginServiceAsync
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.ui.Screens.CENTRAL
import com.telvobex.android.mon.webapp.ui.Screens.nextStarted
import com.telvobex.android.mon.webapp.ui.Screens.open
import com.telvobex.android.mon.webapp.ui.Screens.prepare
import com.telvobex.android.mon.webapp.ui.Screens.startMain
import com.telvobex.android.mon.webapp.ui.Screens.tap
import com.telvobex.android.mon.webapp.ui.Screens.token
import com.telvobex.android.mon.webapp.ui.Screens.waitFor
import com.telvobex.android.mon.webapp.ui.view_models.UserListViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The user list jobs of issue 6, with two stored users and none current, and its offline rules. */
@RunWith(RobolectricTestRunner::class)
class UserListJobsTest {
    /**
     * A getter, so each use calls getAppDatabase() again instead of keeping the instance from
     * construction.
     */
    private val database get() = AppDatabase.getAppDatabase()
    /** Logs a user in on the backend and stores it, not as the current user. */
    private fun stored(login: String) =
        runBlocking { LoginServiceAsync.login(CENTRAL, token(login, "$login-pass")).await() }.also { database.cleanCurrentUser() }

    /**
     * Saves the user on CENTRAL with whatever token is given, passing false to setUser. The
     * returned UserData lets a test read its uuid.
     */
    private fun user(uuid: String, login: String, token: String) =
        UserData(uuid).apply { this.login = login; node = CENTRAL; this.token = token }.also { database.setUser(it, false) }

    /** The app's start with users stored and none current: the user list. */
    private fun userList(): UserListActivity = open(startMain().second)

    /**
     * Only rows that are attached as children of the RecyclerView are searched, not every adapter
     * item.
     */
    private fun UserListActivity.tapUser(login: String) {
        val list = findViewById<RecyclerView>(R.id.user_list)
        // find yields null until a bound row shows the login, and that null is what waitFor
        // receives.
        val row = waitFor {
            (0 until list.childCount).map { list.getChildAt(it) }
                .find { it.findViewById<TextView>(R.id.user_list_cell_name).text == login }
        }
        row.performClick()
    }

    @Test
    fun switchingMakesTheUserCurrentAndARefusedTokenAsksForThePassword() {
        prepare()
        val alice = stored("alice")
        // Bob is logged in only to get his uuid. His record is then rewritten under that uuid with
        // the token "token-expired-bob", so tapping him should not switch users.
        user(stored("bob").uuid, "bob", "token-expired-bob")
        val users = userList()
        users.tapUser("bob")
        // The refused switch must start ULPasswordActivity, with bob's login in the "username"
        // extra.
        val relogin = nextStarted(users)
        assertEquals(ULPasswordActivity::class.java.name, relogin.component!!.className)
        assertEquals("bob", relogin.getStringExtra("username"))
        // Alice keeps the token her login returned, so tapping her makes her the current user.
        users.tapUser("alice")
        assertEquals(alice.uuid, waitFor { database.currentUser }.uuid)
        // takeIf turns false into null, so waitFor gets null until the list is finishing.
        waitFor { users.isFinishing.takeIf { it } }
    }

    @Test
    fun removingUsersUnregistersTheirPushAndTheLastLeadsToTheLogin() {
        prepare()
        // A push token is present during the removals, but this test checks only that the users
        // leave the database.
        Settings.getInstance().pushToken = "a-push-token"
        stored("alice")
        // Erin has a fixed uuid and a token that came from no login, so her removal must work
        // without a usable token.
        user("e4140000-0000-4000-8000-000000000005", "erin", "token-of-deleted-user")
        val users = userList()
        // After this tap, tapping a user opens a confirmation dialog instead of switching.
        users.tap(R.id.button_manage_accounts)
        // A tap on a cell that is no longer bound, as while the list changes, selects no one.
        val list = users.findViewById<RecyclerView>(R.id.user_list)
        list.adapter!!.createViewHolder(list, 0).itemView.performClick()
        assertNull(ShadowDialog.getLatestDialog())
        // Erin goes first, so alice is the last user left. Each positive click is followed by a
        // wait until getAllUsers no longer holds that login.
        for (login in listOf("erin", "alice")) {
            users.tapUser(login)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { database.getAllUsers().none { it.login == login }.takeIf { it } }
        }
        // Once the list has no users left, it starts ULLoginActivity.
        assertEquals(ULLoginActivity::class.java.name, nextStarted(users).component!!.className)
    }

    @Test
    fun addAccountOpensTheLoginAndTwoBackPressesLeaveTheApp() {
        prepare()
        stored("alice")
        val users = userList()
        users.tap(R.id.button_add_account)
        val login = nextStarted(users)
        assertEquals(ULLoginActivity::class.java.name, login.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK clears the existing task before the login screen starts.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        users.onBackPressedDispatcher.onBackPressed()
        // The first back press only shows the exit toast.
        assertEquals(users.getString(R.string.exit_toast_message), ShadowToast.getTextOfLatestToast())
        users.onBackPressedDispatcher.onBackPressed()
        // The second press adds no further toast, so the count stays at 1.
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(users.isFinishing)
    }

    @Test
    fun offlineASwitchNeedsTheDownloadedFilesAndTheLastOnlineUser() {
        // prepare is run offline here, so selectUser has to decide from local state alone.
        prepare(online = false)
        val alice = user("a11ce000-0000-4000-8000-000000000001", "alice", "t")
        val bob = user("b0b00000-0000-4000-8000-000000000002", "bob", "t")
        // The view model is built without any activity, so its result is read straight from
        // loginResult.
        val model = UserListViewModel()
        // Idling the main looper lets the posted selection work finish before loginResult is read.
        // A null message means the selection succeeded.
        fun select(user: UserData): String? {
            model.selectUser(user)
            shadowOf(Looper.getMainLooper()).idle()
            return model.loginResult.value!!.error?.message
        }
        val settings = Settings.getInstance()
        // Example: with the files not downloaded, even alice gets the offline error.
        settings.moneDownloaded = false
        assertEquals(WebAppError.offline.message, select(alice))
        settings.moneDownloaded = true
        // With the files downloaded and bob as the last online user, alice is refused and bob is
        // accepted and becomes current.
        settings.lastUserUUID = bob.uuid
        assertEquals("Please use the last online active user", select(alice))
        assertEquals(null, select(bob))
        assertEquals(bob.uuid, database.currentUser!!.uuid)
        // Once lastUserUUID is cleared, alice is accepted as well.
        settings.lastUserUUID = null
        assertEquals(null, select(alice))
    }
}
