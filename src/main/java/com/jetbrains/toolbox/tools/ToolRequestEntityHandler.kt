/*
 * Turns tool request entities in the entity database into calls on the tool managers. The
 * constructor starts one watcher per entity type in the given scope, and each watcher runs its
 * handler for every matching entity. Most handlers find the tool's channel from its installation
 * id, do the work, and then delete the request in a change so it is not handled again. Failed
 * launches and restarts instead write an error onto the entity, and skipped updates are never
 * deleted here.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.tools.entities.mutating.SkippedToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolDownloadLocalRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolUninstallRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShowLogsRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShutdownRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.tools.model.ChannelId
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Watches tool request entities and carries each request out through the tool managers.
 */
class ToolRequestEntityHandler(private val toolStateManager: ToolStateManager,
                               private val toolProcessManager: ToolProcessManager,
                               private val toolSettingsManager: ToolSettingsManager,
                               private val osIntegrationManager: OSIntegrationManager,
                               private val toolRestartHelper: ToolRestartHelper,
                               scope: CoroutineScope) {
  /**
   * All eight watchers start from the constructor, so requests are handled only while the passed
   * scope is active.
   */
  init {
    scope.launch {
      // Only a PENDING request asks for an update; the IN_PROGRESS and PENDING_RESTART ones are
      // the update's own progress, which the entity sync writes.
      each(ToolUpdateRequestEntity)
        .filter { it.updateStatus == ToolUpdateRequestEntity.UpdateStatus.PENDING }
        .launchOnEach { requestEntity ->
        val channelId = ChannelId(requestEntity.toolInfo.toolInstallationId.value)
        // The channel is built from the installation id, so a request targets one installation
        // rather than every copy of the tool.
        toolStateManager.update(channelId)
        // Deletion comes only after update returns, so if update throws, the request is left in
        // place.
        change { delete(requestEntity) }
      }
    }

    scope.launch {
      each(ToolShowLogsRequestEntity).launchOnEach { requestEntity ->
        val channelId = ChannelId(requestEntity.toolInfo.toolInstallationId.value)
        osIntegrationManager.showLogs(channelId)
        change { delete(requestEntity) }
      }
    }

    scope.launch {
      each(ToolLaunchRequestEntity)
        .filter { it.status == ToolLaunchRequestEntity.Status.LAUNCHING }
        .launchOnEach { requestEntity ->
          val channelId = ChannelId(requestEntity.toolInfo.toolInstallationId.value)
          val toolId = requestEntity.toolInfo.toolId
          try {
            toolProcessManager.launchTool(channelId = channelId, toolId = toolId)
          } catch (e: Exception) {
            // If the coroutine was cancelled, this rethrows, so a cancelled launch is neither
            // logged nor marked as an error.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to launch tool $toolId ($channelId)")
            change {
              // The request may have been deleted while the launch was running; returning from the
              // change leaves it untouched.
              if (!requestEntity.exists()) return@change
              // The status is checked again inside the change because it may have moved on during
              // the launch. Only a request still in LAUNCHING becomes ERROR, which also drops it
              // from the filter above.
              if (requestEntity.status == ToolLaunchRequestEntity.Status.LAUNCHING) {
                requestEntity.updateStatus(ToolLaunchRequestEntity.Status.ERROR)
              }
            }
          }
        }
    }

    scope.launch {
      each(ToolShutdownRequestEntity).launchOnEach { requestEntity ->
        val channelId = ChannelId(requestEntity.toolInfo.toolInstallationId.value)
        // If no process runs on the channel, the lookup gives null and nothing is shut down, but
        // the request is still deleted.
        toolProcessManager.findByChannelId(channelId)?.shutdown(forced = requestEntity.forced)
        change { delete(requestEntity) }
      }
    }

    scope.launch {
      each(SkippedToolUpdateEntity).launchOnEach { skippedToolUpdateEntity ->
        val channelId = ChannelId(skippedToolUpdateEntity.toolInfo.toolInstallationId.value)
        // The entity is not deleted, so it stays in the database after its build number is passed
        // to skipUpdate.
        toolStateManager.skipUpdate(channelId, skippedToolUpdateEntity.buildNumber)
      }
    }

    scope.launch {
      each(ToolUninstallRequestEntity).launchOnEach { requestEntity ->
        val channelId = ChannelId(requestEntity.toolInfo.toolInstallationId.value)
        toolStateManager.uninstall(channelId)
        change { delete(requestEntity) }
      }
    }

    scope.launch {
      each(ToolDownloadLocalRequestEntity).launchOnEach { requestEntity ->
        val channelId = ChannelId(requestEntity.toolInfo.toolInstallationId.value)
        toolStateManager.installLocalCounterpart(channelId)
        change { delete(requestEntity) }
      }
    }

    scope.launch {
      // Requests that already carry an error are filtered out, so a failed restart stays on record
      // and is not retried while the error is set.
      each(ToolRestartRequestEntity)
        .filter { it.error == null }
        .launchOnEach { requestEntity ->
          val channelId = ChannelId(requestEntity.installedTool.toolInfo.toolInstallationId.value)
          val result = toolRestartHelper.restart(channelId)

          change {
            if (!requestEntity.exists()) return@change
            // On Success the request is deleted. Each failure keeps the request and sets the
            // matching error; for example, FailedToShutdownTool sets failedToShutdownTool.
            when (result) {
              is ToolRestartHelper.RestartResult.Success -> delete(requestEntity)
              ToolRestartHelper.RestartResult.FailedToShutdownTool -> requestEntity.setError(ToolRestartRequestEntity.Error.failedToShutdownTool)
              ToolRestartHelper.RestartResult.FailedToApplyChanges -> requestEntity.setError(ToolRestartRequestEntity.Error.failedToApplyChanges)
            }
          }
        }
    }
  }

  // The tool's logs, collected into one file, shown in the file manager; nothing is shown when it has none.
  private suspend fun OSIntegrationManager.showLogs(channelId: ChannelId) {
    // Because this is a private extension, the showLogs call above reads the logs through
    // toolSettingsManager before it asks the OS integration to open them.
    toolSettingsManager.getLogs(channelId)?.let { openPath(it) }
  }
}
