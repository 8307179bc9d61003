package com.telvobex.android.mon.webapp.util

import kotlin.reflect.KClass
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Awaits the Deferred and then calls exactly one callback on the main thread: onSuccess with its
 * result, or onError with what it threw.
 */
fun <T> Deferred<T>.waitFor(onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
    GlobalScope.launch(Dispatchers.Main) {
        runCatching { await() }.fold(onSuccess, onError)
    }
}

@JvmName("waitForDeferred")
fun <T> waitFor(deferred: Deferred<T>, success: (T) -> Unit, exception: (Throwable) -> Unit) {
    deferred.waitFor(success, exception)
}

/**
 * The class names the result type only; a generic one such as List::class gives List<*>.
 */
fun <T : Any> waitFor(type: KClass<T>, deferred: Deferred<T>, success: (T) -> Unit, exception: (Throwable) -> Unit) {
    deferred.waitFor(success, exception)
}
