/*
 * Routes a URL with the "jetbrains" scheme to the first registered ProtocolHandler whose canHandle
 * accepts it, and reports whether it was handled and whether UI mode is implied. Parse errors,
 * other schemes and unmatched URLs return (false, false), and a handler that throws yields (true,
 * false). Usage counters are logged in coroutines launched on applicationScope, so handle does not
 * wait for them.
 */
package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.toolbox.JetBrainsAnalytics
import com.jetbrains.toolbox.fus.Fus
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class JetBrainsProtocolHandlerImpl(
    private val fus: JetBrainsAnalytics,
    private val applicationScope: CoroutineScope,
    private val protocolHandlers: List<ProtocolHandler>,
) : JetBrainsProtocolHandler {
    override suspend fun handle(protocolUrl: String): JetBrainsProtocolHandler.ProtocolHandlingResult {
        val uri = try {
            URI(protocolUrl)
        } catch (t: Throwable) {
            Logger.warn(t, "Incorrect activation URL")
            return JetBrainsProtocolHandler.ProtocolHandlingResult(false, false)
        }

        if (uri.scheme != "jetbrains") {
            Logger.info("Unknown protocol scheme: ${uri.scheme} for URL: $protocolUrl")
            return JetBrainsProtocolHandler.ProtocolHandlingResult(false, false)
        }

        // The order of protocolHandlers matters: the first match wins even when later handlers
        // would also accept the URI.
        val handler = protocolHandlers.find { it.canHandle(uri) }
        if (handler == null) {
            Logger.warn("Cannot handle URL: $protocolUrl")
            applicationScope.launch { 
                fus.logger.log(Fus.Counters.UrlHandling.urlNoHandler) 
            }
            return JetBrainsProtocolHandler.ProtocolHandlingResult(false, false)
        }

        try {
            handler.handle(uri).also {
                // Only the first 20 characters are logged on success, while failures log the full
                // URL.
                Logger.info("Handled URL: ${protocolUrl.take(20)}...")
                applicationScope.launch { 
                    fus.logger.log(Fus.Counters.UrlHandling.urlHandled, handler::class.java.name) 
                }
            }
        } catch (ex: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being logged and counted as a failed
            // URL.
            throw ex
        } catch (ex: Throwable) {
            logFailure(ex, protocolUrl, handler)
            return JetBrainsProtocolHandler.ProtocolHandlingResult(true, false)
        }

        return try {
            // If reading impliesUiMode throws, the URL still counts as handled but UI mode is
            // reported as false.
            JetBrainsProtocolHandler.ProtocolHandlingResult(true, handler.impliesUiMode)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            logFailure(ex, protocolUrl, handler)
            JetBrainsProtocolHandler.ProtocolHandlingResult(true, false)
        }
    }

    private fun logFailure(ex: Throwable, protocolUrl: String, handler: ProtocolHandler) {
        Logger.error(ex, "Failed to handle URL $protocolUrl")
        applicationScope.launch { 
            fus.logger.log(Fus.Counters.UrlHandling.urlFailed, handler::class.java.name) 
        }
    }
}
