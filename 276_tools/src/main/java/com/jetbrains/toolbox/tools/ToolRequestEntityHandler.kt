/*
 * Turns tool request entities in the entity database into calls on the tool managers. At
 * construction, one coroutine per request type is launched in the given scope. Each coroutine
 * watches that entity type and runs a handler for each matching request. Every handler wraps the
 * entity's tool installation id in a ChannelId before calling the state, process or restart
 * component. Shutdown, uninstall, local-download and successfully restarted requests are then
 * deleted inside a change block, while a failed restart keeps its request and records the error on
 * it.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.tools.entities.mutating.SkippedToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolDownloadLocalRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolUninstallRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShowLogsRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShutdownRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.tools.model.ChannelId
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The handler keeps no state of its own and all its work starts in init, so constructing it is
 * enough to begin handling requests for as long as the scope runs.
 */
class ToolRequestEntityHandler(
    private val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val toolRestartHelper: ToolRestartHelper,
    scope: CoroutineScope
) {
    init {
        @Suppress("UNCHECKED_CAST", "IncorrectScopeUsage")
        scope.launch {
            // Each update request is passed to toolUpdateRequest through a function reference, as
            // show-logs requests are passed to showLogsRequest below.
            each(ToolUpdateRequestEntity)
                .launchOnEach(this@ToolRequestEntityHandler::toolUpdateRequest)
        }

        @Suppress("UNCHECKED_CAST", "IncorrectScopeUsage")
        scope.launch {
            each(ToolShowLogsRequestEntity)
                .launchOnEach(this@ToolRequestEntityHandler::showLogsRequest)
        }

        @Suppress("UNCHECKED_CAST", "IncorrectScopeUsage")
        scope.launch {
            each(ToolShutdownRequestEntity)
                .launchOnEach { request ->
                    val channelId = ChannelId(request.toolInfo.toolInstallationId)
                    // When no process matches the channel, the safe call skips the shutdown, but
                    // the request is still deleted on the next line.
                    toolProcessManager.findByChannelId(channelId)?.shutdown(request.forced)
                    change { delete(request) }
                }
        }

        @Suppress("UNCHECKED_CAST", "IncorrectScopeUsage")
        scope.launch {
            each(SkippedToolUpdateEntity)
                .launchOnEach { request ->
                    val channelId = ChannelId(request.toolInfo.toolInstallationId)
                    // Unlike the other handlers, this one does not delete its entity; skipUpdate
                    // gets the build number read from it.
                    toolStateManager.skipUpdate(channelId, request.buildNumber)
                }
        }

        @Suppress("UNCHECKED_CAST", "IncorrectScopeUsage")
        scope.launch {
            each(ToolUninstallRequestEntity)
                .launchOnEach { request ->
                    val channelId = ChannelId(request.toolInfo.toolInstallationId)
                    // The request is deleted only after uninstall returns, so it remains in the
                    // database while the uninstall runs.
                    toolStateManager.uninstall(channelId)
                    change { delete(request) }
                }
        }

        @Suppress("UNCHECKED_CAST", "IncorrectScopeUsage")
        scope.launch {
            each(ToolDownloadLocalRequestEntity)
                .launchOnEach { request ->
                    val channelId = ChannelId(request.toolInfo.toolInstallationId)
                    toolStateManager.installLocalCounterpart(channelId)
                    change { delete(request) }
                }
        }

        @Suppress("UNCHECKED_CAST", "IncorrectScopeUsage")
        scope.launch {
            // Requests that already carry an error are not retried
            each(ToolRestartRequestEntity)
                .filter { it.error == null }
                .launchOnEach { request ->
                    val channelId = ChannelId(request.installedTool.toolInfo.toolInstallationId)
                    // The request may be removed by other code while the restart runs, so each
                    // branch below checks exists() inside its change block before touching it.
                    when (val result = toolRestartHelper.restart(channelId)) {
                        is ToolRestartHelper.RestartResult.Success -> {
                            change {
                                if (request.exists()) {
                                    delete(request)
                                }
                            }
                        }

                        // Both failure branches keep the request and store which step failed in
                        // its error field; only the success branch deletes it.
                        ToolRestartHelper.RestartResult.FailedToShutdownTool -> {
                            change {
                                if (request.exists()) {
                                    request.error = ToolRestartRequestEntity.Error.failedToShutdownTool
                                }
                            }
                        }
                        ToolRestartHelper.RestartResult.FailedToApplyChanges -> {
                            change {
                                if (request.exists()) {
                                    request.error = ToolRestartRequestEntity.Error.failedToApplyChanges
                                }
                            }
                        }
                    }
                }
        }
    }
}
