/*
 * Error whose message is supplied by the caller; WebAppError builds its unknown and offline errors
 * from it.
 */
package com.telvobex.android.mon.webapp.errors

class ApplicationError(override val message: String) : WebAppError(message)
