/*
 * Keeps two kinds of database entities in step with a tool's observed runtime status, inside a
 * ChangeScope transaction. syncLaunchRequest creates, updates or deletes the tool's launch request
 * based on its ToolStatus. syncPendingToolRestart derives a restart reason from a pending update
 * or configuration and stores or removes the matching PendingToolRestartEntity. Both treat RUNNING
 * and ERROR as a live tool.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity.Reason
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity.Status
import com.jetbrains.toolbox.platform.tools.entities.requests.toolLaunchRequest
import com.jetbrains.toolbox.tools.model.ChannelState.SupportRestart.State.FailedToStopTool
import com.jetbrains.toolbox.tools.model.ToolDescription

context(_: ChangeScope)
fun syncLaunchRequest(toolInfo: ToolInfoEntity, toolStatus: ToolStatus) {
    val toolLaunchRequest = toolInfo.toolLaunchRequest()
    when (toolStatus) {
        // Any other request is deleted, for example one left at RUNNING after the tool exits; with
        // no request nothing happens.
        ToolStatus.STOPPED, ToolStatus.UNKNOWN -> {
            // A request that is still launching or has failed to launch is kept
            when (toolLaunchRequest?.status) {
                Status.LAUNCHING, Status.LAUNCH_FAILED -> return
                else -> toolLaunchRequest?.delete()
            }
        }
        // An existing request is updated in place, so a second one is never created for the same
        // tool.
        ToolStatus.RUNNING -> {
            if (toolLaunchRequest != null) {
                toolLaunchRequest.updateStatus(Status.RUNNING)
            } else {
                ToolLaunchRequestEntity.new(toolInfo, Status.RUNNING)
            }
        }
        ToolStatus.ERROR -> {
            if (toolLaunchRequest != null) {
                toolLaunchRequest.updateStatus(Status.ERROR)
            } else {
                ToolLaunchRequestEntity.new(toolInfo, Status.ERROR)
            }
        }
    }
}

/**
 * ERROR counts as running, so a tool in error can still get a pending restart.
 */
fun ToolStatus.isRunning() = this == ToolStatus.RUNNING || this == ToolStatus.ERROR

context(_: ChangeScope)
fun syncPendingToolRestart(
    toolInfo: ToolInfoEntity,
    toolStatus: ToolStatus,
    tool: ToolDescription
) {
    // Without an installed tool, nothing changes, not even a stale restart entry.
    val installedTool = toolInfo.installedTool() ?: return

    val isToolRunning = toolStatus.isRunning()

    // Example: UpdatePending with FailedToStopTool on a RUNNING tool gives ContinueUpdate, and on
    // a STOPPED tool it gives null.
    val reason = when (val state = tool.state) {
        is ToolDescription.State.UpdatePending -> {
            if (isToolRunning) {
                val spec = state.restartState
                if (spec is FailedToStopTool) {
                    Reason.ContinueUpdate
                } else {
                    Reason.UpdateReady
                }
            } else { null }
        }

        is ToolDescription.State.ConfigurationPending -> {
            if (isToolRunning) {
                val spec = state.restartState
                if (spec is FailedToStopTool) {
                    Reason.ForceConfigurationUpdate
                } else {
                    Reason.ConfigurationUpdate
                }
            } else { null }
        }

        else -> null
    }

    val existingPreviewRestart = PendingToolRestartEntity.findByInstalledTool(installedTool)
    // A non-null reason updates or creates the entry, and a null reason deletes any existing one.
    when {
        reason != null -> {
            if (existingPreviewRestart != null) {
                existingPreviewRestart.updateReason(reason)
            } else {
                PendingToolRestartEntity.new(installedTool, reason)
            }
        }

        existingPreviewRestart != null -> existingPreviewRestart.delete()
    }
}
