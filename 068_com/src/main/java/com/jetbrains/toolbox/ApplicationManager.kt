/*
 * Provides two small helpers: an extension that reduces an ActionProgress id to a digits-only
 * string, and a coroutine exception handler that logs uncaught exceptions through tinylog.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import org.tinylog.kotlin.Logger

// Keeps only the digits of the progress id
fun ActionProgress.idForFUS(): String {
        // For example, id "x-12-y3" yields "123", and an id with no digits yields an empty string.
        return buildString {
            for (char in id) {
                if (char.isDigit()) append(char)
            }
        }
    }

val LoggingCoroutineExceptionHandler: CoroutineExceptionHandler =
    object: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // The coroutine's name is logged when its context carries a CoroutineName, and the
            // exception is logged without one otherwise.
            context[CoroutineName]?.let {
                Logger.error(exception, "" + (it.name ?: ""))
            } ?: Logger.error(exception, "" + "")
        }
    }
