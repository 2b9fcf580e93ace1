/*
 * Mirrors every non-terminal tool from the ordered tool list into entity records, with one sync
 * coroutine per channel. ToolEntitySyncWorker's init tags each tool with its list position, drops
 * terminal ones, and hands each channel's entries to syncToolLifecycle. That function writes the
 * first entry in one change transaction through syncToolEntities. Then, inside useEntity, it runs
 * collectors for status, settings, restrictions and progress, and re-runs syncToolEntities for
 * each later entry. The shared latestTool lets the status and restriction collectors work with the
 * newest tool description.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInstallationId
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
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
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ToolEntitySyncWorker(
    private val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val launchRestrictionManager: LaunchRestrictionManager,
    scope: CoroutineScope,
) {
    init {
        scope.launch {
            val orderedTools = toolStateManager.getOrderedTools()
            // Turning statusPerChannel into an eager StateFlow lets later code read .value
            // synchronously. Because it starts as emptyMap, lookups fall back to UNKNOWN until a
            // real status arrives.
            val statusFlow = toolProcessManager.statusPerChannel.stateIn(this, SharingStarted.Eagerly, emptyMap())
            val settingsFlow = toolSettingsManager.getCompactSettings()
            val prohibitedFlow = launchRestrictionManager.isLaunchProhibited

            // The index is taken before the filter, so order values can have gaps. For example,
            // [A, B(terminal), C] gives A index 0 and C index 2.
            orderedTools
                .map { tools ->
                    tools.mapIndexed { index, item -> ToolEntry(index, item.first, item.second) }
                        .filter { it.tool.state !is ToolDescription.State.Terminal }
                }
                .launchOnEachUnique(
                    keySelector = { channelId },
                    action = { toolFlow ->
                        syncToolLifecycle(toolFlow, statusFlow, settingsFlow, prohibitedFlow)
                    },
                )
        }
    }
}

/**
 * index is the tool's position in the full ordered list and becomes its ToolOrderEntity order.
 */
private data class ToolEntry(val index: Int, val channelId: ChannelId, val tool: ToolDescription)

// Syncs the first entry into entities, then keeps them in sync for as long as the tool entity lives.
private suspend fun CoroutineScope.syncToolLifecycle(
  toolFlow: Flow<ToolEntry>,
  statuses: StateFlow<Map<ChannelId, ToolStatus>>,
  compactSettings: StateFlow<Map<ChannelId, CompactToolSettings>>,
  launchRestrictions: StateFlow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>>
) {
  val latestTool = MutableStateFlow<ToolDescription?>(null)
  /**
   * This suspends until the channel emits once. The later drop(1) skips one element to match this
   * entry, which is written here.
   */
  val firstEntry = toolFlow.first()
  /**
   * chId wraps the same string as a ToolInstallationId for entity lookups, while channelId keys
   * the managers' maps.
   */
  val chId = ToolInstallationId(firstEntry.channelId.value)
  val channelId = firstEntry.channelId
  latestTool.value = firstEntry.tool

  /**
   * These are snapshots of the current values. A missing status becomes UNKNOWN, while missing
   * settings or restrictions stay null.
   */
  val status = statuses.value[channelId] ?: ToolStatus.UNKNOWN
  val settings = compactSettings.value[channelId]
  val restrictions = launchRestrictions.value[channelId]
  val toolInfo =
    syncToolEntities(firstEntry, chId, status, settings, restrictions)
  useEntity(toolInfo) {
    // A StateFlow emits its current value at once, so each collector repeats its part of the
    // initial sync once before reacting to real changes.
    launch { statuses.syncStatuses(channelId, chId, latestTool) }
    launch { compactSettings.syncCompactSettings(channelId, chId) }
    launch { launchRestrictions.syncLaunchRestrictions(channelId, chId, latestTool) }
    launch { toolFlow.syncProgressStates(chId) }
    // This collect suspends for as long as toolFlow emits, which keeps the useEntity block and its
    // launched children running.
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
  // With settings, the version-free name is used when it exists. Without settings, or when it is
  // null, toolName is used.
  val name = toolSettings?.let { tool.toolNameWithoutVersion(it) ?: tool.toolName } ?: tool.toolName
  return change {
    // Only an Image.IdImage is kept as the icon, and anything else becomes null. An existing
    // entity for the channel is updated rather than duplicated, so repeated calls reuse one
    // record.
    val toolInfo =
      tool.icon?.image?.let { it as? Image.IdImage }.let { icon ->
        ToolInfoEntity.findByChannel(entityChannelId)?.also {
          it.update(tool.toolId, name, tool.versionName, tool.buildNumber, icon, tool.vendor)
        } ?: ToolInfoEntity.new(entityChannelId, tool.toolId, name, tool.versionName, tool.buildNumber, icon, tool.vendor)
      }

    // The order entity is created once, and later entries only move it to their new index.
    when (val order = toolInfo.toolOrder()) {
      null -> ToolOrderEntity.new(toolInfo, entry.index)
      else -> order.setOrder(entry.index)
    }

    // Updating and installed refreshes both the update progress and the installed tool. Updating
    // but not installed is treated as an install. UpdatePending records a pending-restart update.
    // Any other state syncs the installed tool and deletes leftover install and update requests.
    when (val state = tool.state) {
      is ToolDescription.State.Updating -> if (state.isInstalled) {
        syncUpdatingTool(toolInfo, state)
        syncInstalledTool(toolInfo, isToolbox, tool, toolSettings)
      }
      else {
        syncInstallingTool(toolInfo, state)
      }
      is ToolDescription.State.UpdatePending -> {
        val existingRequest = toolInfo.toolUpdateRequest()
        // The existing request's progress entity is updated in place, so a repeated pending state
        // does not create a second one.
        val progress = existingRequest?.progress?.also { it.update(state.title, isCancelEnabled = state.isCancelable) }
                       ?: ToolProgressEntity.new(state.title, isCancelEnabled = state.isCancelable)

        existingRequest
          ?.update(progress, ToolUpdateRequestEntity.UpdateStatus.PENDING_RESTART, updateVersionName = state.updateVersionName)
        ?: ToolUpdateRequestEntity.new(toolInfo, progress, ToolUpdateRequestEntity.UpdateStatus.PENDING_RESTART, updateVersionName = state.updateVersionName)

        syncInstalledTool(toolInfo, isToolbox, tool, toolSettings)
      }
      else -> {
        syncInstalledTool(toolInfo, isToolbox, tool, toolSettings)
        toolInfo.toolInstallRequest()?.let { delete(it) }
        toolInfo.toolUpdateRequest()?.let { delete(it) }
      }
    }

    // These steps run after the state branch for every state, all in the same transaction.
    syncToolUpdate(toolInfo, entityChannelId.value, name, tool)
    syncDowngrade(toolInfo, tool)
    syncRestrictions(toolInfo, tool, toolRestrictions)

    syncLaunchRequest(toolInfo, toolStatus)
    syncSkippedUpdate(toolInfo, tool)
    syncPendingToolRestart(toolInfo, toolStatus, tool)
    syncExternalConfig(toolInfo, tool, toolRestrictions)
    syncLicense(toolInfo, tool)
    toolInfo
  }
}

// Each later status of this channel re-syncs the launch request and the pending restart.
private suspend fun StateFlow<Map<ChannelId, ToolStatus>>.syncStatuses(channelId: ChannelId, chId: ToolInstallationId, latestTool: StateFlow<ToolDescription?>) =
  map { it[channelId] ?: ToolStatus.UNKNOWN }.distinctUntilChanged().collect { status ->
    change {
      // If the entity is already gone, the status change is dropped without error.
      val toolInfo = ToolInfoEntity.findByChannel(chId) ?: return@change
      syncLaunchRequest(toolInfo, status)
      // The pending restart needs a tool description, so it is skipped while latestTool is still
      // null.
      latestTool.value?.let { syncPendingToolRestart(toolInfo, status, it) }
    }
  }

// Each later settings value of this channel re-syncs the split mode launch parameter.
private suspend fun StateFlow<Map<ChannelId, CompactToolSettings>>.syncCompactSettings(channelId: ChannelId, chId: ToolInstallationId) =
  map { it[channelId] }.distinctUntilChanged().collect { settings ->
    change {
      // Settings only apply once an installed tool exists. Its current isLaunchable value is
      // passed along with them.
      val installedTool = ToolInfoEntity.findByChannel(chId)?.installedTool() ?: return@change
      syncIntelliJSplitMode(installedTool, installedTool.isLaunchable, settings)
    }
  }

// Each later restriction set of this channel re-syncs the compliance notices and the external configuration.
private suspend fun StateFlow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>>.syncLaunchRestrictions(
  channelId: ChannelId, chId: ToolInstallationId, latestTool: StateFlow<ToolDescription?>
) = map { it[channelId] }.distinctUntilChanged().collect { restrictions ->
  val tool = latestTool.value ?: return@collect
  change {
    val toolInfo = ToolInfoEntity.findByChannel(chId) ?: return@change
    syncRestrictions(toolInfo, tool, restrictions)
    syncExternalConfig(toolInfo, tool, restrictions)
  }
}

// The progress of the running install or update is followed until the state changes.
private suspend fun Flow<ToolEntry>.syncProgressStates(chId: ToolInstallationId) =
  map { (it.tool.state as? ToolDescription.State.Updating)?.progressState }.distinctUntilChanged().collectLatest { progress ->
    progress?.let { collectProgress(it, chId) }
  }

// Each later entry is synced with the current status, settings and restrictions of its channel.
private fun syncToolChanges(
  latestTool: MutableStateFlow<ToolDescription?>,
  chId: ToolInstallationId,
  statuses: StateFlow<Map<ChannelId, ToolStatus>>,
  channelId: ChannelId,
  compactSettings: StateFlow<Map<ChannelId, CompactToolSettings>>,
  launchRestrictions: StateFlow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>>,
) = FlowCollector<ToolEntry> { entry ->
  latestTool.value = entry.tool
  // Status, settings and restrictions are read as snapshots at the moment the entry arrives. Later
  // changes reach the entities through the separate collectors.
  syncToolEntities(entry, chId, statuses.value[channelId] ?: ToolStatus.UNKNOWN, compactSettings.value[channelId], launchRestrictions.value[channelId])
}
