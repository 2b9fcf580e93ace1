/*
 * Turns `client` protocol URIs whose path starts with code-with-me/join into a Code With Me
 * session join, and also joins enterprise sessions from a base URL, authorization and session id.
 * handle wraps handleOrError, which checks the path segments and passes the URI to join. join
 * reads the `v` query parameter, and its first character picks the path: 't' asks the session
 * provider for a prejoin, while 'c' takes the build and a Base64 join link straight from the
 * query. Every path builds ClientJoinData and ends in runCwm, which launches the client and turns
 * its launch stages into a progress notification.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.codeWithMe.lobby.SessionPrejoinResponse
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.UIWindowManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.error.CWMLobbyError
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.jbclient.model.ClientJoinData
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ToolDescription

import java.net.URI
import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

import org.tinylog.kotlin.Logger

/**
 * Protocol handler for `client` links. Joins Code With Me sessions from `code-with-me/join` URIs
 * by launching JetBrains Client.
 */
class JBClientProtocolHandler(
    private val jbClientManager: JBClientManager,
    private val toolStateManager: ToolStateManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val sessionProvider: EnterpriseCodeWithMeSessionProvider,
    private val uiWindowManager: UIWindowManager,
    private val snackbarManager: SnackbarManager,
    private val notificationManager: NotificationManager,
    private val i18n: StateFlow<I18n>,
    private val scope: CoroutineScope,
) : CodeWithMeJoinService, ProtocolHandler {

    /**
     * Only the host is checked here, so any client-host URI is accepted and its path can still be
     * rejected later in handleOrError.
     */
    override fun canHandle(uri: URI): Boolean {
        return uri.host == "client"
    }

    /**
     * A CWMLobbyError becomes an in-app snackbar, localized with the i18n value current at that
     * moment; any other throwable is only logged.
     */
    override suspend fun handle(uri: URI) {
        try {
            handleOrError(uri)
        } catch (e: CWMLobbyError) {
            val info = snackbarManager.inAppNotification(e.localized.localize(i18n.value))
            snackbarManager.showSnackbar(info)
            Logger.warn(e, "Can't handle client uri=$uri")
        } catch (e: Throwable) {
            // If the coroutine was cancelled, ensureActive rethrows the cancellation, so the
            // catch-all branch cannot swallow it.
            currentCoroutineContext().ensureActive()
            Logger.warn(e, "Can't handle client uri=$uri")
        }
    }

    internal suspend fun handleOrError(uri: URI) {
        // Blank pieces from leading, trailing or doubled slashes are dropped, so
        // "/code-with-me//join/" yields ["code-with-me", "join"].
        val segments = uri.path.split("/").filter { it.isNotBlank() }
        if (segments.isEmpty()) throw CWMLobbyError.CWMError("no URI segments")

        if (segments.first() != "code-with-me") {
            throw CWMLobbyError.CWMError("Unknown first segment: ${segments.first()}")
        }

        if (segments.size == 1) throw CWMLobbyError.CWMError("no code with me subsegment")

        // Segments after "join" are ignored, because join reads everything it needs from the
        // query.
        if (segments[1] == "join") {
            join(uri)
            return
        }

        throw CWMLobbyError.CWMError("unknown segments after ${segments.first()}")
    }

    override suspend fun join(joinLink: URI) {
        Logger.info("Going to join cwm session")
        val query = joinLink.parseQuery()
        // The version has the form of one prefix character followed by a positive integer: "c1"
        // gives prefix 'c' and version 1, "t0" fails the positivity check, and "cx" fails the
        // integer conversion.
        val versionString = query.getOrError("v")
        if (versionString.isEmpty()) {
            throw CWMLobbyError.CWMError("version query parameter must not be empty")
        }

        if (versionString.length == 1) {
            throw CWMLobbyError.CWMError("version query parameter must have at least 2 characters")
        }
        val version = versionString.substring(1).toIntOrNull()
            ?: throw CWMLobbyError.CWMError("Failed to convert version number '${versionString.substring(1)}' to int")

        if (version <= 0) throw CWMLobbyError.CWMError("Version number must be positive, actual: $version")

        return when (val prefix = versionString[0]) {
            't' -> {
                if (version > 1) {
                    throw CWMLobbyError.CWMError("TBE link version is too new: $version")
                }

                // A null result from the prejoin ends the join quietly, with a log entry and no
                // snackbar.
                val clientJoinData = getTbeJoinData(query) ?: run {
                    Logger.info("Didn't get client join data, will not continue")
                    return
                }
                runCwm(clientJoinData)
            }

            'c' -> {
                if (version > 1) {
                    throw CWMLobbyError.CWMError("CWM link version is too new: $version")
                }
                val clientVersion = BuildNumber(query.getOrError("build"))
                val cwmLocalJoinLink = decodeJoinLink(query.getOrError("joinLink"))
                // Links with the 'c' prefix carry no token, so the client gets only the decoded
                // join link.
                runCwm(ClientJoinData(ToolCounterpart.IntelliJToolCounterpart.create(clientVersion), cwmLocalJoinLink, null))
            }

            else -> {
                throw CWMLobbyError.CWMError("Unknown server origin prefix $prefix")
            }
        }
    }

    private suspend fun runCwm(clientJoinData: ClientJoinData) {
        uiWindowManager.showWindow()

        val (channelId, stateUpdateFlow) = jbClientManager.launch(
            clientJoinData.version, clientJoinData.joinLink, clientJoinData.token
        )

        // This is a suspend lambda so it can be reused in three places: when no channel is
        // returned, when a Finished stage fails, and from the flow's catch.
        val installErrorHandler = suspend {
            val installNotification = snackbarManager.cwmClientInstallationError(
                i18n.value.tr("Starting JetBrains Client {{version}} failed", "version" to clientJoinData.version.build),
                clientJoinData.version.build,
            )
            snackbarManager.showSnackbar(installNotification)
        }

        // A null channel id means the launch gave no tool to track, so it is reported as a failure
        // to start and nothing more is shown.
        if (channelId == null) {
            installErrorHandler.invoke()
            return
        }

        // combineStates maps each change of either the launch stage or the installed tool's
        // description to an optional notification.
        val state = combineStates(
            stateUpdateFlow,
            toolStateManager.getInstalledTool(channelId),
        ) { state: JBClientManager.JBClientLaunchStage, desc: ToolDescription? ->
            Logger.debug("Progress flow collection state: ($state, $desc)")
            when (state) {
                is JBClientManager.JBClientLaunchStage.Starting -> {
                    // Starting maps to null, and filterNotNull drops it, so nothing is shown until
                    // the download or the finish.
                    null
                }

                is JBClientManager.JBClientLaunchStage.Downloading -> {
                    // Progress exists only while the tool is in the Updating state; with no
                    // description at all, this stage emits nothing.
                    val progress = (desc?.state as? ToolDescription.Companion.State.Updating)?.progressState
                    desc?.let {
                        ProgressNotification.InProgress(
                            it.state.title,
                            progress,
                            it.state.isCancelable,
                        )
                    }
                }

                is JBClientManager.JBClientLaunchStage.Finished -> {
                    if (!state.result) {
                        // On failure, the error snackbar runs in its own coroutine in scope, and
                        // Finished is still emitted whatever the result.
                        scope.launch {
                            installErrorHandler.invoke()
                        }
                    }
                    ProgressNotification.Finished
                }
            }
        }
            .filterNotNull()
            .catch { installErrorHandler.invoke() }
            .onEach {
                Logger.debug("Progress notification for $channelId: $it")
            }

        // The name shown prefers the tool name with version when settings exist, then the bare
        // tool name, then "JetBrains Client <build>"; a null at any step falls through to the next
        // option.
        val toolSettings = toolSettingsManager.getSettings(channelId).value
        val objectName = toolSettings?.let {
            toolStateManager.getInstalledTool(channelId).value?.toolNameWithVersion(it)
        } ?: toolStateManager.getInstalledTool(channelId).value?.toolName ?: "JetBrains Client ${clientJoinData.version.build}"

        notificationManager.showCWMProgressNotification(
            objectName,
            state,
            {
                // The action opens the installed tool for this channel in a new coroutine in
                // scope.
                scope.launch {
                    toolStateManager.open(channelId)
                }
            }
        )
    }

    /**
     * Unlike TBE links, this path calls dumbPrejoin with an explicit authorization; a missing
     * session is logged and the join stops without a snackbar.
     */
    override suspend fun joinCwme(
        baseUrl: String,
        authorization: String,
        sessionId: String,
    ) {
        val cwmSession = sessionProvider.dumbPrejoin(
            baseUrl,
            sessionId,
            authorization,
        ) ?: run {
            Logger.warn("Can't get cwm session for id '${sessionId}' from $baseUrl")
            return
        }
        val clientJoinData = createCwmeClientJoinData(cwmSession)

        runCwm(clientJoinData)
    }

    private fun Map<String, String>.getOrError(key: String): String {
        // The missing key is named in the error, and handle shows that error as a snackbar.
        return this[key] ?: throw CWMLobbyError.CWMError("$key query parameter is missing")
    }

    private suspend fun getTbeJoinData(query: Map<String, String>): ClientJoinData? {
        // Trailing slashes are removed before the check; a malformed URL throws the URI
        // constructor's own exception, not a CWMLobbyError, so handle only logs it.
        val baseUrl = query.getOrError("baseUrl").trimEnd('/')
        // Validates the base URL
        URI(baseUrl)

        val sessionId = query.getOrError("sessionId")

        val cwmSession = sessionProvider.prejoin(baseUrl, sessionId) ?: return null

        return createCwmeClientJoinData(cwmSession)
    }

    private fun createCwmeClientJoinData(cwmSession: SessionPrejoinResponse): ClientJoinData {
        val clientVersion = BuildNumber(cwmSession.ijClientBuildNumber)
        val cwmLocalJoinLink = URI(cwmSession.joinLink)
        val counterpart = ToolCounterpart.IntelliJToolCounterpart.create(clientVersion)

        // The token is null when the prejoin response has no join token.
        return ClientJoinData(counterpart, cwmLocalJoinLink, cwmSession.joinToken?.value)
    }

    private fun decodeJoinLink(joinLink: String): URI {
        try {
            // Decoding uses the URL-safe Base64 alphabet; any decoding or URI failure is wrapped
            // in CWMError so that handle reports it to the user.
            val bytes = Base64.getUrlDecoder().decode(joinLink)

            val decodedLink = bytes.decodeToString()
            return URI(decodedLink)
        } catch (e: Exception) {
            throw CWMLobbyError.CWMError(e)
        }
    }
}
