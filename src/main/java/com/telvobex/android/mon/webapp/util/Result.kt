/*
 * Wraps a load state as a status plus optional data or WebAppError; the private constructor leaves
 * the three factories as the only way to build one, each filling just the field its status uses.
 */
package com.telvobex.android.mon.webapp.util

import com.telvobex.android.mon.webapp.errors.WebAppError

class Result<out T> private constructor(
    val status: Status,
    val data: T? = null,
    val error: WebAppError? = null
) {

    enum class Status {
        LOADING,
        SUCCESS,
        ERROR
    }

    companion object {

        fun <T> loading(): Result<T> {
            return Result(Status.LOADING)
        }

        fun <T> success(data: T): Result<T> {
            return Result(Status.SUCCESS, data = data)
        }

        fun <T> error(error: WebAppError): Result<T> {
            return Result(Status.ERROR, error = error)
        }
    }
}
