/*
 * Turns per-process IDE discovery statuses into a flow of sets describing tools whose UI thread
 * has stopped responding. While the freeze-detection setting is on, each status map is reduced to
 * the frozen process ids. Each id is then resolved to a FrozenToolInfo through the process
 * manager. The tool is described from its dev environment when it has a remote connection, and
 * from the local installation otherwise.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class ToolsFreezesDetectorImpl(
  toolStatusManager: IntelliJDiscoveryStatusManager,
  private val localToolStateManager: ToolStateManager,
  private val toolProcessManager: ToolProcessManager,
  private val toolSettingsManager: ToolSettingsManager,
  private val settingsManager: SettingsManager,
  private val connectionTracker: ClientConnectionTracker?,
  private val devEnvironmentManager: DevEnvironmentManager?,
  private val coroutineScope: CoroutineScope
) : ToolsFreezesDetector {
  /**
   * When the setting is off, the empty map passes through both maps and the flow emits an empty
   * set.
   */
  override val freezesFlow: Flow<Set<ToolsFreezesDetector.FrozenToolInfo>> = toolStatusManager.status.whenSettingEnabled(emptyMap())
    .map(::getFrozenPids)
    .map {
      // Pids that cannot be resolved are dropped, and toSet collapses equal entries.
      it.mapNotNull { pid -> getToolInfo(pid) }.toSet()
    }

  /**
   * For example, {1: Timeout, 2: responsive Value, 3: unresponsive Value} yields [1, 3].
   */
  fun getFrozenPids(inputMap: Map<Pid, IntelliJDiscoveryStatusManager.Companion.Status>) = inputMap.mapNotNull {
    if(it.value.isFrozen()) {
      return@mapNotNull it.key
    }

    return@mapNotNull null
  }

  /**
   * A status request that timed out counts as a freeze, the same as an unresponsive UI thread.
   */
  private fun IntelliJDiscoveryStatusManager.Companion.Status.isFrozen(): Boolean {
    return when (this) {
      is IntelliJDiscoveryStatusManager.Companion.Status.Timeout -> true
      is IntelliJDiscoveryStatusManager.Companion.Status.Value -> !this.value.isUiThreadResponsive
    }
  }

  // While freeze detection is turned off in the settings, only emptyState is emitted.
  private fun <T> Flow<T>.whenSettingEnabled(emptyState: T) = settingsManager.settings
    .map { it.internal.detectToolsFreezes }.flatMapLatest { isEnabled ->
      if (isEnabled) this@whenSettingEnabled else flowOf(emptyState)
    }

  /**
   * Returns null when the process is unknown, its state carries no channel id, or neither a remote
   * nor a local description is found.
   */
  private suspend fun getToolInfo(pid: Pid): ToolsFreezesDetector.FrozenToolInfo? {
    val state = toolProcessManager.findByPid(pid)?.state?.value ?: return null
    val channelId = state.getChannelId() ?: return null
    // A tool running in a dev environment is described by that environment; otherwise the local installation is used.
    val (toolDescription, isRemote) = getRemoteToolDescription(state)?.let { it to true }
      ?: getLocalToolPresentation(channelId)?.let { it to false } ?: return null
    return ToolsFreezesDetector.FrozenToolInfo(
      pid = pid,
      channelId = channelId,
      productCode = toolDescription.productCode,
      name = "${toolDescription.toolName} ${toolDescription.versionName}",
      icon = toolDescription.icon?.image,
      isRemoteClient = isRemote,
      logsPath = toolSettingsManager.getLogs(channelId)
    )
  }

  private suspend fun getLocalToolPresentation(channelId: ChannelId): ToolDescription? {
    return localToolStateManager.getInstalledTool(channelId).value
  }

  /**
   * States that do not implement MaybeHasChannelId give null, so getToolInfo skips that pid.
   */
  private fun ToolProcessState.getChannelId(): ChannelId? = (this as? ToolProcessState.MaybeHasChannelId)?.channelId

  private suspend fun getRemoteToolDescription(state: ToolProcessState): ToolDescription? {
    // Both optional dependencies are needed, so without either one every tool is described
    // locally.
    if (connectionTracker == null || devEnvironmentManager == null) return null

    val connectionId = (state as? ToolProcessState.MaybeHasConnection)?.connection ?: return null
    val connectionData = connectionTracker.tryFindConnectionByIdeId(connectionId) ?: return null
    val associatedDevEnvironment = connectionData.targetEnvironment ?: return null

    // The id is rebuilt from the connection's plugin and environment ids so it can be compared
    // with the ids of provider environments.
    val devEnvironmentId = DevEnvironmentId(
      DevEnvironmentProviderId(associatedDevEnvironment.pluginId),
      associatedDevEnvironment.environmentId
    )
    val remoteToolChannelId = ChannelId(associatedDevEnvironment.targetIde)

    // Environments of every provider are searched, a null environment list counts as empty, and
    // the first match is used.
    val devEnvByDevEnvId = devEnvironmentManager.providers.value.flatMap { it.environments.value ?: emptyList() }
      .find { it.id == devEnvironmentId }

    // A null anywhere in this chain yields null, which makes the caller fall back to the local
    // installation.
    return (devEnvByDevEnvId?.rawInterfaces?.value?.getToolStateManager(coroutineScope))?.getInstalledTool(remoteToolChannelId)?.value
  }
}
