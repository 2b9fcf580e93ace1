/*
 * Handles URIs whose host is "client", routing the path /code-with-me/join to a session join. The
 * "v" query parameter's first character picks the link kind ('t' or 'c'), and the rest is a
 * positive version number capped for each kind. A 't' link asks the session provider to prejoin
 * with baseUrl and sessionId, while a 'c' link carries the build number and a Base64 URL-safe join
 * link itself. The resulting join data is passed to the client manager's launch, with the window
 * shown and a snackbar open while it runs.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.jbclient.model.ClientJoinData
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import java.util.Base64
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class JBClientProtocolHandler(
    private val jbClientManager: JBClientManager,
    private val sessionProvider: EnterpriseCodeWithMeSessionProvider,
    private val uiState: UIGlobalState,
    internal val snackbarManager: SnackbarManager,
    private val scope: CoroutineScope,
) : ProtocolHandler {

    override fun canHandle(uri: URI): Boolean = uri.host == "client"

    override suspend fun handle(uri: URI) {
        try {
            handleOrError(uri)
        } catch (e: Throwable) {
            // ensureActive rethrows if this coroutine was cancelled, so cancellation is not
            // swallowed as a warning; every other failure is only logged.
            coroutineContext.ensureActive()
            Logger.warn(e, "Can't handle client uri=$uri")
        }
    }

    private suspend fun handleOrError(uri: URI) {
        // Splitting "/code-with-me/join/" yields empty strings at both ends, and filtering blanks
        // leaves ["code-with-me", "join"].
        val segments = uri.path.split("/").filter { it.isNotBlank() }

        if (segments.isEmpty()) error("no URI segments")

        if (segments.first() != "code-with-me") error("Unknown first segment: ${segments.first()}")

        if (segments.size == 1) {
            error("no code with me subsegment")
        }

        when (segments[1]) {
            "join" -> joinCwmSession(uri)
            else -> error("unknown segments after ${segments.first()}")
        }
    }

    private suspend fun joinCwmSession(uri: URI) {
        Logger.info("Going to join cwm session")
        val query = uri.parseQuery()
        val version = query.getOrError("v")
        if (version.isEmpty()) {
            error("version query parameter must not be empty")
        }
        if (version.length == 1) {
            error("version query parameter must have at least 2 characters")
        }
        // For example, v=c1 gives origin 'c' and version 1, while v=t2 parses but fails the TBE
        // cap below.
        val serverOrigin = version[0]
        val versionNumber =
            version.substring(1).toIntOrNull() ?: error("Failed to convert version number '${version.substring(1)}' to int")
        if (versionNumber <= 0) {
            error("Version number must be positive, actual: $versionNumber")
        }
        val clientJoinData = when (serverOrigin) {
            't' -> {
                if (versionNumber > TBE_URI_VERSION_NUMBER) error("TBE link version is too new: $versionNumber")
                // A null prejoin response ends the join quietly with a log line instead of an
                // error.
                getTbeJoinData(query) ?: run {
                    Logger.info("Didn't get client join data, will not continue")
                    return
                }
            }

            'c' -> {
                if (versionNumber > CWM_URI_VERSION_NUMBER) error("CWM link version is too new: $versionNumber")
                val buildNumber = BuildNumber(query.getOrError("build"))
                val joinLink = decodeJoinLink(query.getOrError("joinLink"))
                ClientJoinData(ToolCounterpart.IntelliJToolCounterpart.create(buildNumber), joinLink, null)
            }

            else -> error("Unknown server origin prefix $serverOrigin")
        }

        // Created before the try so the finally block closes this same snackbar whether launch
        // returns or throws.
        val info = snackbarManager.cwmClientInstallation(clientJoinData.version.build)
        try {
            uiState.showWindow()
            // The snackbar is shown in its own coroutine on the handler's scope, so the launch
            // below goes ahead without waiting for it.
            scope.launch {
                snackbarManager.showSnackbar(info)
            }
            jbClientManager.launch(clientJoinData.version, clientJoinData.joinLink, clientJoinData.token)
        } finally {
            snackbarManager.closeSnackbar(info)
        }
    }

    /**
     * A missing key becomes an IllegalStateException, which handle logs.
     */
    private fun Map<String, String>.getOrError(key: String): String =
        get(key) ?: error("$key query parameter is missing")

    private suspend fun getTbeJoinData(query: Map<String, String>): ClientJoinData? {
        // trimEnd strips every trailing slash, so a base URL ending in "//" loses both.
        val baseUrl = query.getOrError("baseUrl").trimEnd('/')

        // Fails early on a malformed base URL
        URI(baseUrl)
        val sessionId = query.getOrError("sessionId")

        val response = sessionProvider.prejoin(baseUrl, sessionId)
        if (response == null) {
            return null
        }
        val ijClientBuildNumber = BuildNumber(response.ijClientBuildNumber)
        val joinLink = URI(response.joinLink)

        return ClientJoinData(
            ToolCounterpart.IntelliJToolCounterpart.create(ijClientBuildNumber),
            joinLink,
            response.joinToken?.value,
        )
    }

    private fun decodeJoinLink(joinLink: String): URI {
        // The URL-safe decoder expects '-' and '_' in place of '+' and '/'; it throws
        // IllegalArgumentException on malformed input, which handle logs.
        val decodedLink = Base64.getUrlDecoder().decode(joinLink).decodeToString()
        return URI(decodedLink)
    }

    companion object {
        /**
         * The highest link version accepted for each origin; larger numbers are rejected as too
         * new.
         */
        private const val TBE_URI_VERSION_NUMBER = 1
        private const val CWM_URI_VERSION_NUMBER = 1
    }
}
