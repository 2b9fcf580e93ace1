/*
 * Registered under the CoroutineExceptionHandler key, so coroutines using this context hand their
 * uncaught exceptions here. Each one is logged as a one-line error, then at debug level, then
 * passed to the exception collector.
 */
package com.jetbrains.toolbox.ea

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.tinylog.kotlin.Logger

internal class CoroutineExceptionReporter(
  private val exceptionCollector: ExceptionCollector,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    Logger.error("Unhandled exception in a coroutine ${exception::class.simpleName}: ${exception.message}")
    Logger.debug(exception)
    exceptionCollector.log(exception)
  }
}
