/*
 * Parses an activation URL and passes it to the first registered handler that accepts it.
 * Unparseable URLs, other schemes and unmatched URLs return (false, false); a handler that throws
 * still counts as found but never allows UI.
 */
package com.jetbrains.toolbox.protocolhandler

import java.net.URI
import java.util.concurrent.CancellationException
import org.tinylog.kotlin.Logger

class JetBrainsProtocolHandler(private val protocolHandlers: List<ProtocolHandler>) {

  data class ProtocolHandlingResult(private val handlerFound: Boolean, val shouldAllowUi: Boolean)

  suspend fun handle(protocolUrl: String): ProtocolHandlingResult {
    val uri = try {
      URI(protocolUrl)
    }
    catch (t: Throwable) {
      Logger.warn(t) { "Incorrect activation URL" }
      return ProtocolHandlingResult(false, false)
    }
    if (uri.scheme != "jetbrains") {
      Logger.info { "Unknown protocol scheme: ${uri.scheme} for URL: $protocolUrl" }
      return ProtocolHandlingResult(false, false)
    }
    /**
     * Handlers are asked in list order, so the first match wins even if later handlers would also
     * accept the URI.
     */
    val handler = protocolHandlers.firstOrNull { it.canHandle(uri) }
    if (handler == null) {
      Logger.warn { "Cannot handle URL: $protocolUrl" }
      return ProtocolHandlingResult(false, false)
    }

    try {
      handler.handle(uri)
      Logger.info { "Handled URL: ${protocolUrl.take(20)}..." }
      return ProtocolHandlingResult(true, handler.impliesUiMode)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      Logger.error(e) { "Failed to handle URL $protocolUrl" }
    }

    return ProtocolHandlingResult(true, false)
  }
}
