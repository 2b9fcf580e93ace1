/*
 * Logs each uncaught coroutine exception with its class and message, then passes it to the
 * ExceptionCollector so it joins the pending list.
 */
package com.jetbrains.toolbox.ea

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import org.tinylog.kotlin.Logger

/**
 * Being keyed as CoroutineExceptionHandler lets this element be placed in a coroutine context to
 * receive failures that no coroutine handled.
 */
class CoroutineExceptionReporter(
    private val exceptionCollector: ExceptionCollector
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.error(exception, "Unhandled exception in a coroutine ${exception::class.simpleName}: ${exception.message}")
        exceptionCollector.log(exception)
    }
}
