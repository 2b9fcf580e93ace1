/*
 * Keeps two entities in step with a tool's observed status: a launch request that mirrors the
 * RUNNING or ERROR state, and a pending-restart entry that records why a running tool needs a
 * restart. Both functions look up the existing entity first. They then update it, create one, or
 * delete it, all within the caller's ChangeScope.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolLaunchRequest
import com.jetbrains.toolbox.tools.model.ChannelState.SupportRestart.State.FailedToStopTool
import com.jetbrains.toolbox.tools.model.ToolDescription

fun syncLaunchRequest(
  scope: ChangeScope,
  toolInfo: ToolInfoEntity,
  toolStatus: ToolStatus,
) {
  val existing = toolLaunchRequest(toolInfo)
  when (toolStatus) {
    ToolStatus.RUNNING -> if (existing != null) {
      existing.updateStatus(scope, ToolLaunchRequestEntity.Status.RUNNING)
    } else {
      with(scope) { ToolLaunchRequestEntity.new(
        toolInfo = toolInfo,
        status = ToolLaunchRequestEntity.Status.RUNNING,
      ) }
    }

    ToolStatus.ERROR -> if (existing != null) {
      existing.updateStatus(scope, ToolLaunchRequestEntity.Status.ERROR)
    } else {
      with(scope) { ToolLaunchRequestEntity.new(
        toolInfo = toolInfo,
        status = ToolLaunchRequestEntity.Status.ERROR,
      ) }
    }

    // STOPPED and UNKNOWN remove any existing request; when there is none, nothing changes.
    ToolStatus.STOPPED, ToolStatus.UNKNOWN -> existing?.let { scope.delete(it) }
  }
}

internal fun syncPendingToolRestart(
  scope: ChangeScope,
  toolInfo: ToolInfoEntity,
  toolStatus: ToolStatus,
  tool: ToolDescription,
) {
  // Tools without an installed-tool entity are skipped entirely, so no restart entry is touched.
  val installedTool = installedTool(toolInfo) ?: return
  val isRunning = toolStatus.isRunning()
  val reason = when (val state = tool.state) {
    is ToolDescription.State.UpdatePending -> if (isRunning) {
      // A failed earlier stop escalates the reason. For example, UpdatePending with
      // FailedToStopTool yields continueUpdate instead of updateReady.
      if (state.restartState is FailedToStopTool) {
        PendingToolRestartEntity.Reason.continueUpdate
      } else {
        PendingToolRestartEntity.Reason.updateReady
      }
    } else {
      null
    }
    is ToolDescription.State.ConfigurationPending -> if (isRunning) {
      if (state.restartState is FailedToStopTool) {
        PendingToolRestartEntity.Reason.forceConfigurationUpdate
      } else {
        PendingToolRestartEntity.Reason.configurationUpdate
      }
    } else {
      null
    }
    else -> null
  }
  val existing = PendingToolRestartEntity.findByInstalledTool(installedTool)

  if (reason != null) {
    if (existing != null) {
      existing.updateReason(scope, reason)
    } else {
      PendingToolRestartEntity.new(
        scope = scope,
        installedTool = installedTool,
        reason = reason,
      )
    }
  } else if (existing != null) {
    // A null reason means the tool is not running or has nothing pending, so a stale restart entry
    // is removed.
    scope.delete(existing)
  }
}

/**
 * ERROR counts as running here, so an errored tool can still receive pending-restart reasons.
 */
fun ToolStatus.isRunning(): Boolean =
  this == ToolStatus.RUNNING || this == ToolStatus.ERROR
