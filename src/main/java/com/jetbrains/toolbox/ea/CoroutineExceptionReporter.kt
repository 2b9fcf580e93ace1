package com.jetbrains.toolbox.ea

import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import org.tinylog.kotlin.Logger

/**
 * Keyed as CoroutineExceptionHandler so coroutines find and use it.
 */
class CoroutineExceptionReporter : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Cancellation is normal shutdown, not an error, so it is not logged.
        if (exception !is CancellationException) {
            val name = context[CoroutineName]
            Logger.error(exception, "Unhandled exception in '${name?.name}'")
        }
    }
}
