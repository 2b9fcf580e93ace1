/*
 * Handles URIs whose host is "client" and routes the code-with-me join path into a flow that
 * builds ClientJoinData and launches the client. handle wraps handleOrError and turns any
 * CWMLobbyError into an in-app snackbar and a warning log. join reads the "v" query parameter. Its
 * first letter picks a Base64-encoded direct link ('c') or an enterprise session fetched through
 * the session provider ('t'). runCwm starts the client through JBClientManager and merges its
 * launch stages with the installed tool's state into a progress notification that the user can
 * cancel.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.codeWithMe.lobby.SessionPrejoinResponse
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.desktop.threading.isEnvironmentHeadless
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.error.CWMLobbyError
import com.jetbrains.toolbox.gateway.error.CWMLobbyError.CWMError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.jbclient.model.ClientJoinData
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.ui.window.AppActivateRequestEntity
import com.jetbrains.toolbox.ui.window.activateAppAndWait
import java.net.URI
import java.util.Locale
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class JBClientProtocolHandler(
    private val jbClientManager: JBClientManager,
    private val toolStateManager: ToolStateManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val sessionProvider: EnterpriseCodeWithMeSessionProvider,
    private val snackbarManager: SnackbarManager,
    private val notificationManager: NotificationManager,
    private val i18n: StateFlow<I18n>,
    private val scope: CoroutineScope
) : CodeWithMeJoinService, ProtocolHandler {

    override val impliesUiMode: Boolean = true

    override suspend fun canHandle(uri: URI): Boolean {
        // Only the host is checked here, so any path with this host is accepted and then validated
        // later by handleOrError.
        return uri.host == "client"
    }

    override suspend fun handle(uri: URI) {
        try {
            handleOrError(uri)
        } catch (error: CWMLobbyError) {
            // The app window is brought forward before the snackbar, except in a headless
            // environment, which has no window to activate.
            if (!isEnvironmentHeadless()) {
                activateAppAndWait()
            }

            val inAppNotification = snackbarManager.inAppNotification(error.localized.localize(i18n.value))
            snackbarManager.showSnackbar(inAppNotification)

            Logger.warn(error, "Can't handle client uri=$uri")
        }
    }

    internal suspend fun handleOrError(uri: URI) {
        // Blank entries are dropped, so a leading slash or doubled slashes do not count as
        // segments; "/code-with-me//join/" gives ["code-with-me", "join"].
        val uriSegments = uri.path.split("/").filter { it.isNotBlank() }
        if (uriSegments.isEmpty()) {
            throw CWMError("no URI segments")
        }

        if (uriSegments.first() != "code-with-me") {
            throw CWMError("Unknown first segment: ${uriSegments.first()}")
        }

        if (uriSegments.size == 1) {
            throw CWMError("no code with me subsegment")
        }

        // Any segments after "join" are ignored.
        if (uriSegments[1] == "join") {
            join(uri)
        } else {
            throw CWMError("unknown segments after ${uriSegments.first()}")
        }
    }

    override suspend fun join(joinLink: URI) {
        Logger.info("Going to join cwm session")

        val query = joinLink.parseQuery()

        val version = query.getOrError("v")

        if (version.isEmpty()) {
            throw CWMError("version query parameter must not be empty")
        }

        if (version.length == 1) {
            throw CWMError("version query parameter must have at least 2 characters")
        }

        // The version string is one prefix letter followed by a number; "c1" gives prefix 'c' and
        // number 1, "c01" also parses to 1, and "cx" fails the conversion below.
        val serverOriginPrefix = version.first()
        val versionNumber = version.substring(1).toIntOrNull() ?: throw CWMError(
            "Failed to convert version number '${version.substring(1)}' to int"
        )

        // This rejects "c0" and negative values such as "c-1", which toIntOrNull would otherwise
        // accept.
        if (versionNumber <= 0) {
            throw CWMError("Version number must be positive, actual: $versionNumber")
        }

        val clientJoinData = when (serverOriginPrefix) {
            'c' -> {
                // Each prefix currently accepts only version number 1; higher numbers are reported
                // as too new.
                if (versionNumber > 1) {
                    throw CWMError("CWM link version is too new: $versionNumber")
                }

                // Direct links need both a "build" and a "joinLink" parameter; the link itself is
                // carried URL-safe Base64 encoded.
                val buildNumber = BuildNumber(query.getOrError("build"))
                val decodedJoinLink = decodeJoinLink(query.getOrError("joinLink"))

                // Direct links carry no token; only enterprise sessions supply one.
                ClientJoinData(
                    version = ToolCounterpart.IntelliJToolCounterpart.create(buildNumber),
                    joinLink = decodedJoinLink,
                    token = null
                )
            }

            't' -> {
                if (versionNumber > 1) {
                    throw CWMError("TBE link version is too new: $versionNumber")
                }

                // This returns null when the portal has no such session, which stops the join
                // without an error.
                getTbeJoinData(query)
            }

            else -> {
                throw CWMError("Unknown server origin prefix $serverOriginPrefix")
            }
        }

        // Only the 't' branch can produce null here.
        if (clientJoinData == null) {
            Logger.info("Didn't get client join data, will not continue")
            return
        }

        runCwm(clientJoinData)
    }

    private suspend fun runCwm(clientJoinData: ClientJoinData) {
        AppActivateRequestEntity.activateApp()
        val (channelId, launchFlow) = jbClientManager.launch(clientJoinData.version, clientJoinData.joinLink, clientJoinData.token)
        // A null channel id means the launch produced no tool channel, so an error snackbar is
        // shown and no progress notification is created.
        if (channelId == null) {
            val snackbarInfo = snackbarManager.cwmClientInstallationError(
                i18n.value.tr("Starting JetBrains Client {{version}} failed", "version" to clientJoinData.version.build.value),
                clientJoinData.version.build
            )
            snackbarManager.showSnackbar(snackbarInfo)
            return
        }

        // This shared error action is used both when the launch finishes unsuccessfully and when
        // the progress flow throws.
        val errorHandler: suspend () -> SnackbarResult = {
            val snackbarInfo = snackbarManager.cwmClientInstallationError(
                i18n.value.tr("Starting JetBrains Client {{version}} failed", "version" to clientJoinData.version.build.value),
                clientJoinData.version.build
            )
            snackbarManager.showSnackbar(snackbarInfo)
        }

        val installedToolState = toolStateManager.getInstalledTool(channelId)

        // combine recomputes the notification whenever either the launch stage or the installed
        // tool state changes.
        val progressFlow = combine(launchFlow, installedToolState) { flowState, toolState ->
            Logger.debug("Progress flow collection state: ($flowState, $toolState)")

            when (flowState) {
                is JBClientManager.JBClientLaunchStage.Downloading -> {
                    // Progress details are available only while the tool is in the Updating state;
                    // in other states a null progress is passed on.
                    val progressState = (toolState?.state as? ToolDescription.State.Updating)?.progressState
                    // Before any installed tool state exists, this yields null, so no notification
                    // is emitted yet.
                    toolState?.let { ProgressNotification.InProgress(it.state.title, progressState, it.state.isCancelable) }
                }
                is JBClientManager.JBClientLaunchStage.Starting -> null
                is JBClientManager.JBClientLaunchStage.Finished -> {
                    if (!flowState.result) {
                        // The error snackbar is launched separately so the transform is not
                        // blocked by it, and Finished is still emitted to close the notification.
                        scope.launch { errorHandler() }
                    }
                    ProgressNotification.Finished
                }
            }
        }.filterNotNull().catch {
            errorHandler()
        }.onEach {
            Logger.debug("Emitting progress notification for channel $channelId.\n$it")
        }

        // The name falls back from name-with-version (when settings exist), to the bare tool name,
        // to a generic label built from the build number.
        val toolName = toolSettingsManager.getSettings(channelId).value?.let {
            toolStateManager.getInstalledTool(channelId).value?.toolNameWithVersion(it)
        } ?: toolStateManager.getInstalledTool(channelId).value?.toolName ?: "JetBrains Client ${clientJoinData.version.build.value}"

        notificationManager.showCWMProgressNotification(toolName, progressFlow) {
            // The cancel callback runs in the class scope and cancels the install or update for
            // this channel.
            scope.launch { toolStateManager.cancelInstallOrUpdate(channelId) }
        }
    }

    override suspend fun joinCwme(baseUrl: String, authorization: String, sessionId: String) {
        // Unlike the 't' link path, this prejoin uses the supplied authorization and does not
        // check the base URL's scheme.
        val cwmSession = sessionProvider.dumbPrejoin(baseUrl, sessionId, authorization)

        if (cwmSession == null) {
            Logger.warn("Can't get cwm session for id '$sessionId' from $baseUrl")
            return
        }

        val clientJoinData = createCwmeClientJoinData(cwmSession)
        runCwm(clientJoinData)
    }

    private fun Map<String, String>.getOrError(key: String): String =
        this[key] ?: throw CWMError("$key query parameter is missing")

    private fun validateUrl(url: String): URI {
        // The scheme is lowercased with Locale.ROOT, so "HTTPS" passes. A URL with no scheme gives
        // null, which is not in the list and is rejected.
        val allowedUrlSchemes = listOf("https", "http")
        val uri = URI(url)

        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (!allowedUrlSchemes.contains(scheme)) {
            throw CWMError("URL scheme ${uri.scheme} is not allowed. Only ${allowedUrlSchemes.joinToString()} are permitted.")
        }
        return uri
    }


    /**
     * Pulls the session for the `baseUrl` and `sessionId` query parameters from the enterprise portal.
     *
     * @return null if there is no such session
     */
    private suspend fun getTbeJoinData(query: Map<String, String>): ClientJoinData? {
        val baseUrl = query.getOrError("baseUrl").trimEnd('/')
        validateUrl(baseUrl)

        val sessionId = query.getOrError("sessionId")
        val cwmSession = sessionProvider.prejoin(baseUrl, sessionId) ?: return null

        return createCwmeClientJoinData(cwmSession)
    }

    private fun createCwmeClientJoinData(cwmSession: SessionPrejoinResponse): ClientJoinData =
        ClientJoinData(
            version = ToolCounterpart.IntelliJToolCounterpart.create(BuildNumber(cwmSession.ijClientBuildNumber)),
            joinLink = URI(cwmSession.joinLink),
            token = cwmSession.joinToken?.value
        )

    private fun decodeJoinLink(joinLink: String): URI {
        return try {
            // A malformed Base64 string or an invalid decoded URI is wrapped in CWMError, so
            // handle reports it as a snackbar instead of an unexpected exception.
            val decodedLink = Base64.UrlSafe.decode(joinLink).decodeToString()
            URI(decodedLink)
        } catch (ex: Exception) {
            throw CWMError(ex)
        }
    }
}
