/*
 * Serves IDE requests to open a path with a tool identified by product code, installing the tool
 * through the tool manager first if needed. The handler answers at once and starts a coroutine
 * that runs a cold flow of installation events, turning each event into an IDE notification sent
 * back over the same connection. The flow finds the tool, then installs it, waits for an install
 * already running, or uses the installed copy, and finally launches it with the path. A shared set
 * of product codes in progress rejects a second request for the same code until the first run
 * ends.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.notifications.IdeNotificationRequest
import com.intellij.station.comms.common.notifications.IdeNotificationsMetaInfo
import com.intellij.station.comms.common.notifications.NotificationType
import com.intellij.station.comms.common.toolinstall.ToolInstallMetaInfo
import com.intellij.station.comms.common.toolinstall.ToolInstallRequest
import com.intellij.station.comms.common.toolinstall.ToolInstallResponse
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationRestServiceHandler
import com.jetbrains.toolbox.station.comms.services.StationServicesClientToIde
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

/**
 * Station service handler for tool-install requests; all work after the first reply runs in the
 * injected coroutine scope, so it outlives the call to handle.
 */
class ToolInstallHandler(
    private val toolManager: ToolManager,
    private val availableToolProvider: AvailableToolProvider,
    private val toolLaunchManager: ToolLaunchManager,
    internal val i18n: I18n,
    discovery: DiscoveryService,
    private val clientProvider: ToolboxStationServicesClientProvider,
    private val coroutineScope: CoroutineScope,
) :
    StationRestServiceHandler<ToolInstallRequest, ToolInstallResponse>(discovery) {

    /**
     * Ties this handler to the tool-install request and response types used by the station service
     * layer.
     */
    override val metaInfo: ServiceMetaInfo<ToolInstallRequest, ToolInstallResponse>
        get() = ToolInstallMetaInfo

    /**
     * Thread-safe set of product codes with a run in progress; entries are added in handle and
     * removed only in the finally block of the launched coroutine.
     */
    private val processingRequests = ConcurrentHashMap.newKeySet<String>()

    override suspend fun handle(
        request: ToolInstallRequest,
        fromIde: IdeConnection,
    ): ToolInstallResponse {
        // The client is resolved before the duplicate check, so progress and error notifications
        // reach the IDE that sent this request.
        val client = clientProvider.clientFor(fromIde)
        // A second request for a product code that is still being processed is refused with
        // `false`. The code is added here, in the same step as the check.
        if (!processingRequests.add(request.productCode)) {
            return ToolInstallResponse(false)
        }

        // Starts the work without waiting for it; install, launch and error reporting all happen
        // later and reach the IDE only as notifications.
        launchOpenFileProcess(coroutineScope, client, request)

        // `true` means only that the request was accepted, not that the tool was installed or
        // launched.
        return ToolInstallResponse(true)
    }

    /**
     * The returned Job is not kept, so nothing here cancels or joins it; the product code stays
     * locked for as long as this coroutine runs.
     */
    private fun launchOpenFileProcess(scope: CoroutineScope, client: StationServicesClientToIde, request: ToolInstallRequest) = scope.launch {
        Logger.info { "Request from IDE to open file '${request.pathToOpen}' with tool '${request.productCode}' " }
        processingRequests.add(request.productCode)

        try {
            // withTimeoutOrNull yields null if the limit is reached, and `true` only when the
            // whole flow, including every notification send, finished in time.
            val success = withTimeoutOrNull(toolLaunchingTimeout) {
                processFileOpeningFlow(request).collect { event ->
                    client.request(IdeNotificationsMetaInfo, event.toNotification())
                }
                true
            }
            // Any result other than `true` is treated as a timeout; flow outcomes such as
            // FindError complete normally and produce `true`.
            if (success != true) {
                // timeout
                Logger.error { "Tool launching process timed out" }
                client.request(
                    IdeNotificationsMetaInfo,
                    IdeNotificationRequest(
                        i18n.tr("Cannot launch IDE"),
                        i18n.tr(
                            "Tool '{{code}} installation took too long.",
                            "code" to request.productCode
                        ),
                        NotificationType.Error
                    )
                )
            }
        } finally {
            // Runs on success, timeout or exception, so a failed or cancelled run never leaves the
            // product code blocked for later requests.
            processingRequests.remove(request.productCode)
        }
    }

    /**
     * Events are emitted in order and, since collection is sequential, each notification is sent
     * before the flow moves on; FindError and InstallingError end the flow early and no launch
     * follows them.
     */
    private fun processFileOpeningFlow(request: ToolInstallRequest): Flow<ToolInstallationEvent> = flow {
        Logger.info { "Checking tool availability for `${request.productCode}` code" }
        // findTool reads a snapshot of current state; a null result means no available tool
        // declares this product code.
        val toolInfo = findTool(IntelliJProductCode(request.productCode))
        if (toolInfo == null) {
            Logger.warn { "Cannot find any tool with product code '${request.productCode}'" }
            emit(ToolInstallationEvent.FindError(request.productCode))
            return@flow
        }

        val channelId: ChannelId
        val installationResult: InstallationResult
        // Each branch assigns both channelId and installationResult, which the launch step needs;
        // an installed tool skips waiting entirely.
        when (toolInfo) {
            is ToolInfo.Available -> {
                Logger.info { "Installing tool with code `${request.productCode}`" }
                emit(ToolInstallationEvent.StartInstallation(toolInfo.toolBuild.tool)) // tool installation started
                channelId =
                    toolManager.install(toolInfo.toolBuild)
                installationResult = waitToolIsInstalled(channelId)
            }

            is ToolInfo.Installing -> {
                Logger.info { "Waiting tool `${request.productCode}` installation finished" }
                emit(ToolInstallationEvent.Installing(toolInfo.tool)) // waiting started
                channelId = toolInfo.channelId
                installationResult = waitToolIsInstalled(channelId)
            }

            is ToolInfo.Installed -> {
                channelId = toolInfo.channelId
                installationResult = InstallationResult.Success(toolInfo.tool)
            }
        }

        // Converts the result into the installed tool to launch, or emits the error event and
        // stops the flow.
        val installedTool = when (installationResult) {
            is InstallationResult.Error -> {
                Logger.warn { "Installation of tool '${request.productCode}' failed: ${installationResult.reason.localize(i18n)}" }
                emit(
                    ToolInstallationEvent.InstallingError(
                        installationResult.tool,
                        installationResult.reason
                    )
                ) // error
                return@flow
            }

            is InstallationResult.Success -> {
                installationResult.tool
            }
        }

        // A null path launches the tool without a file; the log messages omit the path text in
        // that case.
        val pathToOpen = request.pathToOpen
        Logger.info { "Launching tool '${request.productCode}' ${pathToOpen?.let { "with file path $it" } ?: ""}" }
        // Suspends until the launch completes, so Launched is emitted only after a successful
        // launch call.
        openTool(channelId, installedTool, pathToOpen)
        Logger.info { "Tool '${request.productCode}' is launched${pathToOpen?.let { " with file path $it" } ?: ""}" }
        emit(ToolInstallationEvent.Launched(installedTool)) // launched
    }

    /**
     * Waits on the channel's state flow for the first Idle or Terminal state; Idle maps to
     * Success, anything else to Error with a reason. The channel must already exist in
     * toolManager.state.
     */
    private suspend fun waitToolIsInstalled(channelId: ChannelId): InstallationResult {
        return toolManager.state[channelId]!!.first {
            isInstallationFinished(it)
        }.let { state ->
            if (state is ChannelState.Idle) {
                InstallationResult.Success(state.tool)
            } else {
                // The reason comes from failed-install or failed-preparation states; any other
                // terminal state gets a generic "Unknown error" text.
                val reason = when (state) {
                    is ChannelState.InstallationUnsuccessful -> state.reason
                    is State.PrepareInstallationFailed -> state.reason
                    else -> trl("Unknown error")
                }

                Logger.error { "Installation failed: ${reason.localize(i18n)}. Channel state: ${state.javaClass.simpleName}" }
                InstallationResult.Error(state.tool, reason)
            }

        }
    }

    /**
     * Launches as the current user and waits for the returned deferred launch to finish.
     */
    private suspend fun openTool(channelId: ChannelId, tool: InstalledTool, filePath: String?) {
        toolLaunchManager.launchTool(
            channelId,
            tool.toolId,
            filePath,
            runAsMode = RunAsMode.RunAsUser
        ).await()
    }

    /**
     * Idle and Terminal states count as finished; every other state makes waitToolIsInstalled keep
     * waiting.
     */
    private fun isInstallationFinished(state: State) =
        state is ChannelState.Idle || state is ChannelState.Terminal

    /**
     * Matches the first available tool by product code, then checks the manager's channels for
     * that tool's id. For example, if a channel for that id holds an InstalledTool the result is
     * Installed, any other tool type there gives Installing, and with no channel the stable build
     * is offered as Available.
     */
    private fun findTool(productCode: IntelliJProductCode): ToolInfo? {
        // Reads the current value of the available-tools flow once; a tool without IntelliJ
        // properties never matches.
        val availableWithVersions = availableToolProvider.facade.tools.observeAvailableToolsWithVersions().value.entries
            .firstOrNull {
                it.value.tool.intelliJProperties?.productCode == productCode
            } ?: return null // no such tool among available

        val toolId = availableWithVersions.key
        // Only the first channel with a matching toolId is used, even if more than one exists.
        return toolManager.state.entries.firstOrNull {
            it.value.value.tool.toolId == toolId
        }?.let { info ->
            // installing or installed
            if (info.value.value.tool is InstalledTool) {
                ToolInfo.Installed(info.key, info.value.value.tool as InstalledTool) // installed
            } else {
                ToolInfo.Installing(info.key, info.value.value.tool as InstallingTool) // installing
            }
        } ?: run {
            // neither installed nor installing -> available only
            ToolInfo.Available(availableWithVersions.value.stableToolBuild)
        }
    }

    /**
     * Where the requested tool stands when the request arrives; it decides whether the flow
     * installs, waits, or launches directly.
     */
    private sealed interface ToolInfo {
        data class Installed(val channelId: ChannelId, val tool: InstalledTool) : ToolInfo
        data class Installing(val channelId: ChannelId, val tool: InstallingTool) : ToolInfo
        data class Available(val toolBuild: ToolBuild) : ToolInfo
    }

    /**
     * Steps reported to the IDE, each mapped to one notification by toNotification.
     */
    private sealed interface ToolInstallationEvent {
        data class StartInstallation(val tool: AvailableTool) : ToolInstallationEvent
        data class Installing(val tool: InstallingTool) : ToolInstallationEvent
        data class Launched(val tool: InstalledTool) : ToolInstallationEvent

        /**
         * Groups the events that end the flow without launching a tool.
         */
        sealed interface ErrorEvent : ToolInstallationEvent
        data class FindError(val productCode: String) : ErrorEvent
        data class InstallingError(val tool: EphemeralTool, val reason: LocalizableString) : ErrorEvent
    }

    /**
     * Outcome of waiting on an install; Error carries the tool and a localizable reason for the
     * notification.
     */
    private sealed class InstallationResult {
        data class Success(val tool: InstalledTool) : InstallationResult()
        data class Error(val tool: EphemeralTool, val reason: LocalizableString) : InstallationResult()
    }

    /**
     * All notifications share the tag "toolbox-tool-installation"; the start event takes the name
     * from `name` of the available tool, the others from `toolName`, and install errors show the
     * localized failure reason as their text.
     */
    private fun ToolInstallationEvent.toNotification(): IdeNotificationRequest {
        return when (this) {
            is ToolInstallationEvent.StartInstallation -> IdeNotificationRequest(
                i18n.tr("Launching {{IDE}}", "IDE" to tool.name),
                i18n.tr(
                    "{{IDE}} is being installed. You will get notification when it is ready.",
                    "IDE" to this.tool.name
                ),
                NotificationType.Info,
                "toolbox-tool-installation"
            )

            is ToolInstallationEvent.Installing -> IdeNotificationRequest(
                i18n.tr("Launching {{IDE}}", "IDE" to tool.toolName),
                i18n.tr(
                    "{{IDE}} is being installed. You will get notification when it is ready.",
                    "IDE" to this.tool.toolName
                ),
                NotificationType.Info,
                "toolbox-tool-installation"
            )

            is ToolInstallationEvent.Launched -> IdeNotificationRequest(
                i18n.tr("Launching {{IDE}}", "IDE" to tool.toolName),
                i18n.tr("{{IDE}} is successfully launched", "IDE" to this.tool.toolName),
                NotificationType.Info,
                "toolbox-tool-installation"
            )

            is ToolInstallationEvent.FindError -> IdeNotificationRequest(
                i18n.tr("IDE not found"),
                i18n.tr("Cannot find an IDE with code '{{code}}'", "code" to this.productCode),
                NotificationType.Error,
                "toolbox-tool-installation"
            )

            is ToolInstallationEvent.InstallingError -> IdeNotificationRequest(
                i18n.tr(
                    "Cannot install {{IDE}}",
                    "IDE" to this.tool.toolName
                ),
                this.reason.localize(i18n),
                NotificationType.Error,
                "toolbox-tool-installation"
            )
        }
    }
}
