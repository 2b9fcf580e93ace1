/*
 * Mirrors a stream of tool entries into kernel entities for a single installation channel.
 * syncToolLifecycle reads the first entry along with snapshots of that channel's status, compact
 * settings and launch restrictions, and writes everything in one change via syncToolEntities. It
 * then keeps the returned ToolInfoEntity in use while four launched syncers and a second
 * collection of the entry flow update those entities. latestTool holds the newest tool description
 * and is shared with the status, restriction and change syncers.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInstallationId
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolInstallRequest
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolUpdateRequest
import com.jetbrains.toolbox.platform.tools.entities.toolOrder
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Syncs the first entry into entities, then keeps them in sync for as long as the tool entity lives.
suspend fun CoroutineScope.syncToolLifecycle(
  toolFlow: Flow<ToolEntry>,
  statuses: StateFlow<Map<ChannelId, ToolStatus>>,
  compactSettings: StateFlow<Map<ChannelId, CompactToolSettings>>,
  launchRestrictions: StateFlow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>>
) {
  // This is set from the first entry before any syncer launches, so none of them starts from the
  // initial null.
  val latestTool = MutableStateFlow<ToolDescription?>(null)
  // Suspends until the first entry arrives; first() throws if toolFlow completes without emitting.
  val firstEntry = toolFlow.first()
  val chId = ToolInstallationId(firstEntry.channelId)
  val channelId = firstEntry.channelId
  latestTool.value = firstEntry.tool

  // A channel missing from statuses counts as UNKNOWN, while missing settings or restrictions stay
  // null.
  val status = statuses.value[channelId] ?: ToolStatus.UNKNOWN
  val settings = compactSettings.value[channelId]
  val set = launchRestrictions.value[channelId]
  val toolInfo =
    syncToolEntities(firstEntry, chId, status, settings, set)
  useEntity(toolInfo) {
    launch { statuses.syncStatuses(channelId, chId, latestTool) }
    launch { compactSettings.syncCompactSettings(channelId, chId) }
    launch { launchRestrictions.syncLaunchRestrictions(channelId, chId, latestTool) }
    launch { toolFlow.syncProgressStates(chId) }
    // This collects toolFlow a second time, and drop(1) discards its first value so only later
    // entries reach syncToolChanges. The call returns only when toolFlow completes.
    toolFlow.drop(1).collect(syncToolChanges(latestTool, chId, statuses, channelId, compactSettings, launchRestrictions))
  }
}

private suspend fun syncToolEntities(
  entry: ToolEntry,
  entityChannelId: ToolInstallationId,
  toolStatus: ToolStatus,
  toolSettings: CompactToolSettings?,
  toolRestrictions: Set<LaunchRestrictionManager.LaunchProhibitionReason>?
): ToolInfoEntity {
  val tool = entry.tool
  val isToolbox = entry.channelId == WellKnownChannelId.toolbox
  // Falls back to toolName when there are no settings or when toolNameWithoutVersion returns null.
  val name = toolSettings?.let { tool.toolNameWithoutVersion(it) ?: tool.toolName } ?: tool.toolName
  return change {
    // An icon that is not an Image.IdImage becomes null; the channel's existing entity is updated,
    // otherwise a new one is created.
    val toolInfo =
      tool.icon?.image?.let { it as? Image.IdImage }.let { icon ->
        ToolInfoEntity.findByChannel(entityChannelId)?.also {
          it.update(tool.toolId, name, tool.versionName, tool.buildNumber, icon, tool.vendor)
        } ?: ToolInfoEntity.new(entityChannelId, tool.toolId, name, tool.versionName, tool.buildNumber, icon, tool.vendor)
      }

    // Creates the order entity on the first sync and afterwards only moves it to entry.index.
    when (val order = toolInfo.toolOrder()) {
      null -> ToolOrderEntity.new(toolInfo, entry.index)
      else -> order.setOrder(entry.index)
    }

    when (val state = tool.state) {
      is ToolDescription.State.Updating -> if (state.isInstalled) {
        toolInfo.syncUpdatingTool(state)
        toolInfo.syncInstalledTool(isToolbox, tool, toolSettings)
      }
      else {
        toolInfo.syncInstallingTool(state)
      }
      is ToolDescription.State.UpdatePending -> {
        // Reuses an existing update request and its progress, so a repeated pending state updates
        // them rather than creating new entities.
        val existingRequest = toolInfo.toolUpdateRequest()
        val progress = existingRequest?.progress?.also { it.update(state.title, isCancelable = state.isCancelable) }
                       ?: ToolProgressEntity.new(state.title, isCancelable = state.isCancelable)

        existingRequest
          ?.update(progress, ToolUpdateRequestEntity.UpdateStatus.PENDING_RESTART, updateVersionName = state.updateVersionName)
        ?: ToolUpdateRequestEntity.new(toolInfo, progress, ToolUpdateRequestEntity.UpdateStatus.PENDING_RESTART, updateVersionName = state.updateVersionName)

        toolInfo.syncInstalledTool(isToolbox, tool, toolSettings)
      }
      else -> {
        toolInfo.syncInstalledTool(isToolbox, tool, toolSettings)
        toolInfo.toolInstallRequest()?.let { delete(it) }
        toolInfo.toolUpdateRequest()?.let { delete(it) }
      }
    }

    // These steps run for every state, after the state-specific branch above.
    toolInfo.syncToolUpdate(entityChannelId, name, tool)
    toolInfo.syncDowngrade(tool)
    toolInfo.syncRestrictions(tool, toolRestrictions)

    toolInfo.syncLaunchRequest(toolStatus)
    toolInfo.syncSkippedUpdate(tool)
    toolInfo.syncPendingToolRestart(toolStatus, tool)
    toolInfo.syncExternalConfig(tool, toolRestrictions)
    toolInfo.syncLicense(tool)
    toolInfo
  }
}
