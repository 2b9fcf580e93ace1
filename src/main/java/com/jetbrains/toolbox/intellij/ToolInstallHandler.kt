/*
 * Accepts requests from an IDE to install and open a tool by product code, then reports progress
 * back to that IDE as notifications. handle records the product code in processingRequests,
 * replies at once, and starts the real work on the injected coroutine scope. That work is a cold
 * flow with four steps. It looks the tool up, either as already installed, as installing on a
 * channel, or as the latest stable build. It starts or waits for installation by watching the
 * channel's state, launches the installed tool with an optional path, and emits events along the
 * way. openToolProcess collects those events and turns each one into a localized
 * IdeNotificationRequest sent through the client for the calling IDE.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.notifications.IdeNotificationRequest
import com.intellij.station.comms.common.notifications.IdeNotificationsMetaInfo
import com.intellij.station.comms.common.notifications.NotificationType
import com.intellij.station.comms.common.toolinstall.ToolInstallMetaInfo
import com.intellij.station.comms.common.toolinstall.ToolInstallRequest
import com.intellij.station.comms.common.toolinstall.ToolInstallResponse
import com.intellij.station.comms.services.DiscoveryService
import com.intellij.station.comms.services.IdeConnection
import com.intellij.station.comms.services.StationRestServiceHandler
import com.intellij.station.comms.services.StationServicesClientProvider
import com.intellij.station.comms.services.StationServicesClientToIde
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull

import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

import org.tinylog.kotlin.Logger

/**
 * Serves ToolInstallRequest over the station REST service, using toolManager for installs and
 * channel state, availableToolsFacade for the catalog, and toolLaunchManager for starting the
 * tool.
 */
class ToolInstallHandler(
    private val toolManager: ToolManager,
    private val availableToolsFacade: AvailableToolsFacade,
    private val toolLaunchManager: ToolLaunchManager,
    internal val i18n: I18n,
    discovery: DiscoveryService,
    private val clientProvider: StationServicesClientProvider,
    private val coroutineScope: CoroutineScope
) : StationRestServiceHandler<ToolInstallRequest, ToolInstallResponse>(discovery) {

    // product codes whose install/launch process is currently running
    internal val processingRequests = ConcurrentHashMap.newKeySet<String>()

    // How long one request may take from the lookup through the install to the launch.
    internal val toolLaunchingTimeout = 30.minutes

    override val metaInfo: ServiceMetaInfo<ToolInstallRequest, ToolInstallResponse> = ToolInstallMetaInfo

    override suspend fun handle(
        request: ToolInstallRequest,
        fromIde: IdeConnection
    ): ToolInstallResponse {
        val client = clientProvider.clientFor(fromIde)
        // The add on this concurrent key set is atomic and returns false when the code is already
        // present. So while a product code is in the set, a second request for it is answered
        // false and starts no work.
        if (!processingRequests.add(request.productCode)) {
            return ToolInstallResponse(false)
        }
        // The work runs on the handler's own scope, not the caller's, so the response returns
        // before installation begins. Results reach the IDE only as notifications.
        launchOpenFileProcess(coroutineScope, client, request)
        return ToolInstallResponse(true)
    }

    /**
     * Returns the launched Job without waiting for it to finish.
     */
    private fun launchOpenFileProcess(
        scope: CoroutineScope,
        client: StationServicesClientToIde,
        request: ToolInstallRequest
    ) = scope.launch { openFileProcess(request, client) }

    /**
     * Each event becomes one notification to the requesting IDE, sent in the order the events are
     * emitted; true once the flow has fully completed.
     */
    internal suspend fun openToolProcess(request: ToolInstallRequest, client: StationServicesClientToIde): Boolean {
        // collect runs the flow and sends each notification before the next event is produced, so
        // the IDE sees events in order. An exception from the flow or from client.request
        // propagates instead of returning false.
        processFileOpeningFlow(request).collect { event ->
            client.request(IdeNotificationsMetaInfo, event.toNotification())
        }
        return true
    }

    /**
     * Nothing runs until the flow is collected, and each collection repeats the lookup and install
     * from the start.
     */
    private fun processFileOpeningFlow(
        request: ToolInstallRequest
    ): Flow<ToolInstallationEvent> = flow {
        Logger.info { "Checking tool availability for `${request.productCode}` code" }

        val toolInfo = findTool(IntelliJProductCode(request.productCode))
        // An unknown product code, or a known tool with no stable build, ends the flow with a
        // single FindError event.
        if (toolInfo == null) {
            Logger.warn { "Cannot find any tool with product code '${request.productCode}'" }
            emit(ToolInstallationEvent.FindError(request.productCode))
            return@flow
        }

        // Installing a fresh build or joining an install already in progress on a channel yields a
        // channel id plus a result. Available emits StartInstallation and installs, while
        // Installing emits Installing and only waits. Installed emits nothing here and succeeds
        // directly, so the IDE's first notification is Launched.
        val (channelId, installationResult) = when (toolInfo) {
            is ToolInfo.Available -> {
                Logger.info { "Installing tool with code `${request.productCode}`" }
                emit(ToolInstallationEvent.StartInstallation(toolInfo.toolBuild.tool))
                val id = toolManager.install(toolInfo.toolBuild)
                id to waitToolIsInstalled(id)
            }

            is ToolInfo.Installing -> {
                Logger.info { "Waiting tool `${request.productCode}` installation finished" }
                emit(ToolInstallationEvent.Installing(toolInfo.tool))
                toolInfo.channelId to waitToolIsInstalled(toolInfo.channelId)
            }

            is ToolInfo.Installed -> toolInfo.channelId to InstallationResult.Success(toolInfo.tool)
        }

        // A failed install stops the flow after one InstallingError, so the tool is never
        // launched.
        if (installationResult is InstallationResult.Error) {
            Logger.warn {
                "Installation of tool '${request.productCode}' failed: ${installationResult.reason.localize(i18n)}"
            }
            emit(ToolInstallationEvent.InstallingError(installationResult.tool, installationResult.reason))
            return@flow
        }

        // The sealed result has only Error and Success, and Error has already returned above, so
        // this cast only sees Success.
        val installedTool = (installationResult as InstallationResult.Success).tool
        Logger.info {
            val argDescription = if (request.pathToOpen != null) "with file path ${request.pathToOpen}" else ""
            "Launching tool '${request.productCode}' $argDescription"
        }

        // This suspends until launchTool returns, so Launched is emitted only after the launch
        // call completes.
        openTool(channelId, installedTool, request.pathToOpen)
        Logger.info {
            val argDescription = if (request.pathToOpen != null) " with file path ${request.pathToOpen}" else ""
            "Tool '${request.productCode}' is launched$argDescription"
        }
        emit(ToolInstallationEvent.Launched(installedTool))
    }

    /**
     * The channel id must already be a key in toolManager.state, otherwise the !! throws
     * NullPointerException. first suspends until a state is Idle or Terminal.
     */
    private suspend fun waitToolIsInstalled(channelId: ChannelId): InstallationResult {
        return toolManager.state[channelId]!!.first { isInstallationFinished(it) }.let { state ->
            if (state is ChannelState.Idle) {
                InstallationResult.Success(state.tool)
            } else {
                // Two failure states carry their own reason. Any other terminal state gets the
                // generic "Unknown error" text.
                val error = when (state) {
                    is ChannelState.InstallationUnsuccessful -> state.reason
                    is State.PrepareInstallationFailed -> state.reason
                    else -> trl("Unknown error")
                }
                Logger.error { "Installation failed: ${error.localize(i18n)}. Channel state: ${state::class.java.simpleName}" }
                InstallationResult.Error(state.tool, error)
            }
        }
    }

    /**
     * A null filePath passes null instead of a ProjectId, so the tool launches without opening a
     * path. A non-null path is wrapped as a ProjectId.
     */
    private suspend fun openTool(channelId: ChannelId, tool: InstalledTool, filePath: String?) {
        toolLaunchManager.launchTool(
            channelId,
            tool.toolId,
            filePath?.let(::ProjectId),
            runAsMode = RunAsMode.RunAsUser
        )
    }

    /**
     * This is the stop condition for waitToolIsInstalled, and the caller decides whether the final
     * state was a success.
     */
    private fun isInstallationFinished(state: State): Boolean {
        return state is ChannelState.Idle || state is ChannelState.Terminal
    }

    /**
     * Existing channels are checked before builds, so a tool already on a channel is never
     * installed again. For example, a code whose tool id matches a channel holding an
     * InstallingTool returns Installing with that channel's key. A code with no matching channel
     * falls through to the latest stable build, or null if none exists.
     */
    private suspend fun findTool(productCode: IntelliJProductCode): ToolInfo? {
        val tools = availableToolsFacade.tools
        val tool = tools.queryToolInfoOrNull(ToolPredicate.ByProductCode(productCode.value)) ?: return null

        val installedTool = toolManager
            .state
            .entries
            .find { it.value.value.tool.toolId == tool.toolId }
        if (installedTool != null) {
            // An InstalledTool maps to Installed and an InstallingTool maps to Installing, each
            // keeping the matched channel key for later waiting or launching.
            return when (val it = installedTool.value.value.tool) {
                is InstalledTool -> ToolInfo.Installed(installedTool.key, it)
                is InstallingTool -> ToolInfo.Installing(installedTool.key, it)
            }
        }

        val builds = availableToolsFacade.builds
        val buildQuery = BuildPredicate.latestStable(tool.toolId)
        val toolBuild = builds.queryBuildOrNull(buildQuery) ?: return null
        return ToolInfo.Available(toolBuild)
    }

    /**
     * These are the progress steps one request can produce, each turned into exactly one
     * notification. ErrorEvent marks the two events that end the flow early.
     */
    internal sealed interface ToolInstallationEvent {
        data class StartInstallation(val tool: AvailableTool) : ToolInstallationEvent
        data class Installing(val tool: InstallingTool) : ToolInstallationEvent
        data class Launched(val tool: InstalledTool) : ToolInstallationEvent

        sealed interface ErrorEvent : ToolInstallationEvent
        data class FindError(val productCode: String) : ErrorEvent
        data class InstallingError(val tool: EphemeralTool, val reason: LocalizableString) : ErrorEvent
    }

    /**
     * All notifications share the "toolbox-tool-installation" group. The error events use
     * NotificationType.Error and the rest use Info. StartInstallation reads the IDE name from
     * AvailableTool.name, while the other tool events use toolName.
     */
    private fun ToolInstallationEvent.toNotification(): IdeNotificationRequest {
        return when (this) {
            is ToolInstallationEvent.StartInstallation -> IdeNotificationRequest(
                header = i18n.tr("Launching {{IDE}}", "IDE" to this.tool.name),
                text = i18n.tr("{{IDE}} is being installed. You will get notification when it is ready.", "IDE" to this.tool.name),
                notificationType = NotificationType.Info,
                group = "toolbox-tool-installation"
            )

            is ToolInstallationEvent.Installing -> IdeNotificationRequest(
                header = i18n.tr("Launching {{IDE}}", "IDE" to this.tool.toolName),
                text = i18n.tr("{{IDE}} is being installed. You will get notification when it is ready.", "IDE" to this.tool.toolName),
                notificationType = NotificationType.Info,
                group = "toolbox-tool-installation"
            )

            is ToolInstallationEvent.Launched -> IdeNotificationRequest(
                header = i18n.tr("Launching {{IDE}}", "IDE" to this.tool.toolName),
                text = i18n.tr("{{IDE}} is successfully launched", "IDE" to this.tool.toolName),
                notificationType = NotificationType.Info,
                group = "toolbox-tool-installation"
            )

            is ToolInstallationEvent.FindError -> IdeNotificationRequest(
                header = i18n.tr("IDE not found"),
                text = i18n.tr("Cannot find an IDE with code '{{code}}'", "code" to this.productCode),
                notificationType = NotificationType.Error,
                group = "toolbox-tool-installation"
            )

            is ToolInstallationEvent.InstallingError -> IdeNotificationRequest(
                header = i18n.tr("Cannot install {{IDE}}", "IDE" to this.tool.toolName),
                text = this.reason.localize(i18n),
                notificationType = NotificationType.Error,
                group = "toolbox-tool-installation"
            )
        }
    }

    /**
     * These are the three outcomes of findTool. Only the installed and installing cases already
     * have a channel, and Available holds a build that still has to be installed.
     */
    private sealed interface ToolInfo {
        data class Installed(val channelId: ChannelId, val tool: InstalledTool) : ToolInfo
        data class Installing(val channelId: ChannelId, val tool: InstallingTool) : ToolInfo
        data class Available(val toolBuild: ToolBuild) : ToolInfo
    }

    /**
     * This is the outcome of waiting on a channel. Error keeps the state's tool so the
     * notification can name it even though it is not installed.
     */
    private sealed class InstallationResult {
        data class Error(val tool: EphemeralTool, val reason: LocalizableString) : InstallationResult()
        data class Success(val tool: InstalledTool) : InstallationResult()
    }
}
