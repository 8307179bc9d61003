/*
 * Lists the stored users in a RecyclerView and lets the user pick one to log in with, add an
 * account, or, in editing mode, remove one. UserListViewModel supplies the users, the selected
 * user, login progress and deletion results as LiveData. onCreate observes each of these and turns
 * them into list updates, progress dialog state, toasts or navigation. The adapter's select
 * callback feeds taps back into the view model. Back press follows a two-press rule using the
 * timing fields from WebAppActivity.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.errors.TokenError
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.ui.UserListAdapter
import com.telvobex.android.mon.webapp.ui.WebAppProgressDialog
import com.telvobex.android.mon.webapp.ui.view_models.UserListViewModel
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.getWordCase

class UserListActivity : WebAppActivity() {

    private lateinit var viewModel: UserListViewModel
    private val listAdapter = UserListAdapter()
    private lateinit var progressDialog: WebAppProgressDialog
    private var isEditingEnabled = false

    /**
     * Keeps the flag, the adapter's mode and the manage button label in step; while editing, the
     * button reads Cancel.
     */
    private fun setEditingEnabled(editingEnabled: Boolean) {
        isEditingEnabled = editingEnabled
        listAdapter.setEditingEnabled(editingEnabled)
        val buttonLabel = if (editingEnabled) {
            android.R.string.cancel
        } else {
            R.string.button_users_manage
        }
        findViewById<Button>(R.id.button_manage_accounts).text = getString(buttonLabel).getWordCase()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_list)

        findViewById<TextView>(R.id.toolbar_title).setText(R.string.login_toolbar_title)

        findViewById<Button>(R.id.button_add_account).text = getString(R.string.button_users_add).getWordCase()

        findViewById<RecyclerView>(R.id.user_list).run {
            adapter = listAdapter
            itemAnimator = DefaultItemAnimator()
            layoutManager = LinearLayoutManager(this@UserListActivity)
        }

        progressDialog = WebAppProgressDialog(this)

        viewModel = ViewModelProvider(this)[UserListViewModel::class.java]

        // When the list becomes empty, editing mode is dropped so the button no longer offers
        // Cancel.
        viewModel.users.observe(this) { users ->
            if (users != null) {
                listAdapter.setUsers(users)
                if (users.isEmpty()) {
                    setEditingEnabled(false)
                }
            }
        }

        // Any non-null selection closes this screen.
        viewModel.selectedUser.observe(this) { user ->
            if (user == null) return@observe
            finish()
        }

        viewModel.loginResult.observe(this) { loginResult ->
            if (loginResult != null) {
                when (loginResult.status) {
                    Result.Status.LOADING -> {
                        progressDialog.show(getString(R.string.wait_dialog_message))
                    }
                    Result.Status.ERROR -> {
                        progressDialog.hide()
                        val error = loginResult.error
                        // A TokenError hides the progress dialog but shows no toast.
                        if (error is TokenError) {
                            return@observe
                        }
                        val errorMessage = error?.message ?: "(unknown error)"
                        Toast.makeText(this, "Unable to login: $errorMessage", Toast.LENGTH_LONG).show()
                    }
                    Result.Status.SUCCESS -> {
                        progressDialog.hide()
                    }
                }
            }
        }

        viewModel.userDeleteResult.observe(this) { result: Result<Boolean>? ->
            result?.let {
                when (result.status) {
                    Result.Status.LOADING -> { }
                    Result.Status.ERROR -> {
                        Toast.makeText(this, "There was an error while unsubscribing the user, please check your connection", Toast.LENGTH_LONG).show()
                    }
                    Result.Status.SUCCESS -> {
                        Toast.makeText(this, "User was successfully deleted", Toast.LENGTH_LONG).show()
                        // When a successful deletion leaves the database with zero users, the
                        // login screen is opened and this screen is closed.
                        if (AppDatabase.getAppDatabase().allUsersCount == 0) {
                            ActivityRouter.openLogin(this, false)
                            finish()
                        }
                    }
                }
            }
        }

        listAdapter.setOnUserSelectListener { user, isRemove ->
            val loadingStatus = viewModel.loginResult.value?.status == Result.Status.LOADING
            if (!loadingStatus) {
                if (isRemove) {
                    presentRemoveUserDialog(user!!)
                } else {
                    viewModel.selectUser(user!!)
                }
            }
        }

        // Applies the starting state, false, so the manage button gets its label.
        setEditingEnabled(isEditingEnabled)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Example: a first press at 10000 ms shows the toast and stores 10000. A
                    // second press at 11500 gives 12000 > 11500 and sends the task to the back,
                    // while one at 12500 shows the toast again. The field starts at 0, so the
                    // first press always shows the toast.
                    if (lastBackPressTime + timeInterval > System.currentTimeMillis()) {
                        moveTaskToBack(true)
                        return
                    } else {
                        Toast.makeText(
                            baseContext,
                            R.string.exit_toast_message,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    lastBackPressTime = System.currentTimeMillis()
                }
            },
        )
    }

    override fun onPause() {
        // Hidden before pausing so the dialog does not stay up while the activity is out of the
        // foreground.
        progressDialog.hide()
        super.onPause()
    }

    /**
     * Toggles between browsing mode and removal mode.
     */
    fun onEditClick(v: View) {
        setEditingEnabled(!isEditingEnabled)
    }

    fun onAddAccountClick(v: View) {
        presentInitialActivity()
    }

    private fun presentInitialActivity() {
        ActivityRouter.openInitial(this, true)
    }

    /**
     * Deletion starts only from the positive button; the negative button just dismisses the
     * dialog.
     */
    private fun presentRemoveUserDialog(user: UserData) {
        val builder = AlertDialog.Builder(this, R.style.DialogTheme)
        builder.setTitle(R.string.remove_user_dialog_title)
            .setMessage(R.string.remove_user_dialog_message)
            .setPositiveButton(R.string.button_remove_user) { _, _ ->
                viewModel.deleteUser(user)
            }
            .setNegativeButton(
                android.R.string.cancel,
            ) { _, _ ->
                // User cancelled the dialog
            }
        val dialog = builder.create()
        dialog.show()
    }
}
