/*
 * Echoes a PasswordRequiredEvent's ActionType back, with an optional UserToken that defaults to
 * null.
 */
package events

import com.telvobex.android.mon.webapp.rest.entity.UserToken

data class PasswordRequiredResultEvent(val actionType: PasswordRequiredEvent.ActionType, val token: UserToken? = null)
