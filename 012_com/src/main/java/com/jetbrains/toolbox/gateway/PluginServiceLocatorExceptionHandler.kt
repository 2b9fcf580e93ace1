/*
 * Coroutine exception handler that forwards every uncaught exception, together with the coroutine
 * context it came from, to the locator's handlePluginException; it is registered under the
 * CoroutineExceptionHandler context key.
 */
package com.jetbrains.toolbox.gateway

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class PluginServiceLocatorExceptionHandler(private val locator: PluginServiceLocator) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    locator.handlePluginException(context, exception)
  }
}
