/*
 * Requests a password; both fields have defaults, so PasswordRequiredEvent() yields null user data
 * and ActionType.Default.
 */
package events

import com.telvobex.android.mon.webapp.storage.entity.UserData

import java.io.Serializable

data class PasswordRequiredEvent(val userData: UserData? = null, val actionType: ActionType = ActionType.Default) {

    enum class ActionType: Serializable {
        LogoutSynch,
        Default
    }
}
