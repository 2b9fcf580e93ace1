/*
 * Presents a remote development environment's tools through the local ToolSettingsManager
 * interface. Reads take a remote settings flow and turn it into a StateFlow in the shared publish
 * scope, then map each remote DTO and channel id into local types. Writes convert the channel id
 * with toRemote and pass the value straight to the remote settings service. Log lookups ask the
 * remote logs service first and otherwise look for a compatible local counterpart tool. Several
 * setters and editVmOptions throw instead of forwarding.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.CompactToolSettings
import com.jetbrains.toolbox.tools.InstallLocation
import com.jetbrains.toolbox.tools.LockableValue
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.UpdateOption
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Implements ToolSettingsManager by forwarding to a remote environment's services. Instances are
 * created only through safe, which requires the scope the settings flows are published in.
 */
class RemoteToolSettingsManager private constructor(
  private val environmentId: DevEnvironmentId,
  private val toolSettingsService: ToolSettingsService,
  private val toolManipulationService: ToolManipulationService,
  private val logsCollectorService: LogsCollectorService,
  private val counterpartManager: ToolCounterpartManager,
  private val toolLogCollector: ToolLogCollector,
  private val remoteLogCollector: RemoteDevLogArchiveCollector,
  private val publishCoroutineScope: CoroutineScope
) : ToolSettingsManager {


  companion object {
    /**
     * Every settings flow this instance returns is published in notNullPublishCoroutineScope.
     */
    fun safe(
      environmentId: DevEnvironmentId,
      toolSettingsService: ToolSettingsService,
      toolManipulationService: ToolManipulationService,
      logsCollectorService: LogsCollectorService,
      counterpartManager: ToolCounterpartManager,
      toolLogCollector: ToolLogCollector,
      remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
      notNullPublishCoroutineScope: CoroutineScope,
    ): RemoteToolSettingsManager {
      // The private constructor is reached only from here, and remoteDevLogArchiveCollector is
      // stored as remoteLogCollector.
      return RemoteToolSettingsManager(
        environmentId = environmentId,
        toolSettingsService = toolSettingsService,
        toolManipulationService = toolManipulationService,
        logsCollectorService = logsCollectorService,
        counterpartManager = counterpartManager,
        toolLogCollector = toolLogCollector,
        remoteLogCollector = remoteDevLogArchiveCollector,
        publishCoroutineScope = notNullPublishCoroutineScope
      )


    }
  }

  /**
   * The suspending stateIn waits for the remote flow's first value and keeps collecting in
   * publishCoroutineScope until that scope ends, so each call starts its own upstream collection.
   */
  suspend fun getAllSettings(): StateFlow<Map<ChannelId, ToolSettings>> {
    // Keys are converted with toLocal and values with toToolSettings; if two remote ids convert to
    // the same local id, associate keeps the later entry.
    return toolSettingsService.getAllSettings().stateIn(publishCoroutineScope).mapState { settingsMap ->
      settingsMap.entries.associate { (channelId, settingsDto) ->
        Pair(channelId.toLocal(), toToolSettings(settingsDto))
      }
    }

  }

  override suspend fun getCompactSettings(): StateFlow<Map<ChannelId, CompactToolSettings>> {
    // Follows the same pattern as getAllSettings, but each value keeps only the custom name.
    return toolSettingsService.getCompactSettings().stateIn(publishCoroutineScope).mapState { settingsMap ->
      settingsMap.entries.associate { (channelId, settingsDto) ->
        channelId.toLocal() to toCompactSettings(settingsDto)
      }
    }
  }

  override suspend fun getSettings(channelId: ChannelId): StateFlow<ToolSettings?> {
    // A null remote value stays null, because let runs toToolSettings only on non-null settings.
    return toolSettingsService.getSettings(channelId.toRemote()).stateIn(publishCoroutineScope).mapState {
      it?.let(::toToolSettings)
    }
  }

  override suspend fun logsExist(channelId: ChannelId): Boolean {
    // This remote tool-info lookup runs before the remote log check, so it happens on every call,
    // even when remote logs exist.
    val clientChannel = clientChannel(channelId)

    // Cases: remote logs exist gives true without using the counterpart; no remote logs and no
    // compatible local tool gives false; otherwise the result depends on whether the local
    // collector can collect for the matched local channel.
    return if (logsCollectorService.logExists(channelId.toRemote())) true
    else if (clientChannel == null) false
    else toolLogCollector.canCollect(clientChannel.value)

  }

  override suspend fun getLogs(channelId: ChannelId): Path? {
    // The result is null whenever logsExist is false, so collectAllLogs is only called after one
    // of the checks above succeeded.
    if (!logsExist(channelId)) return null
    return remoteLogCollector.collectAllLogs(environmentId, channelId, false)
  }

  override suspend fun resetSettings(channelId: ChannelId) {
    // Throws IllegalStateException through methodIsNotSupported, so callers must not expect a
    // reset on remote environments.
    methodIsNotSupported()
  }

  override suspend fun setAutoUpdate(channelId: ChannelId, value: Boolean) {
    toolSettingsService.setAutoUpdate(channelId.toRemote(), value)
  }

  override suspend fun setCustomName(channelId: ChannelId, value: String?) {
    toolSettingsService.setCustomName(channelId.toRemote(), value)
  }

  override suspend fun setUpdateToOption(channelId: ChannelId, variant: Int) {
    // The variant number is passed on unchanged; no range check happens on this side.
    toolSettingsService.selectUpdateToOption(channelId.toRemote(), variant)
  }

  override suspend fun setRunAsAdministrator(channelId: ChannelId, value: Boolean) {
    methodIsNotSupported()
  }

  override suspend fun setRunInSplitMode(channelId: ChannelId, value: Boolean) {
    methodIsNotSupported()
  }

  override suspend fun setKeepUsingVersionToggle(channelId: ChannelId, value: Boolean) {
    toolSettingsService.setKeepUsingVersion(channelId.toRemote(), value)
  }

  override suspend fun setShellLauncherName(channelId: ChannelId, value: String) {
    methodIsNotSupported()
  }

  override suspend fun setIntelliJSettings(
    channelId: ChannelId,
    useDefaultVmOptions: Boolean,
    xmx: String?,
    ideDirectories: IDEDirectories
  ) {
    methodIsNotSupported()
  }

  override suspend fun editVmOptions(channelId: ChannelId) {
    methodIsNotSupported()
  }

  // Finds the local tool compatible with the remote tool's application type and build
  private suspend fun clientChannel(channelId: ChannelId): ChannelId? {
    // A null result means the remote side has no tool for this channel, which is logged and then
    // treated as having no counterpart.
    val info = toolManipulationService.getToolInfo(channelId.toRemote())
    return if (info == null) {
      Logger.error("Couldn't find the tool with channelId: $channelId on the remote side")
      null
    } else {
      // The two parts of the remote tool info become a ToolCounterpart.Build, and findTool can
      // still return null when no compatible local tool is installed.
      counterpartManager.findTool(ToolCounterpart.compatibleToolCounterpart(ToolCounterpart.Build(info.first, info.second)))
    }
  }

  /**
   * error throws IllegalStateException, and the Nothing return type lets unsupported overrides end
   * with this call.
   */
  private fun methodIsNotSupported(): Nothing = error("method is not supported")

  /**
   * Copies the DTO field by field into the local model, rebuilding the lockable flag and install
   * location as local types.
   */
  private fun toToolSettings(dto: ToolSettingsDto): ToolSettings {
    return ToolSettings(
      title = dto.title,
      installUpdateAutomatically = LockableValue(dto.installUpdateAutomatically.value, dto.installUpdateAutomatically.isLocked),
      customName = dto.customName,
      updateToOptions = dto.updateToOptions.map {
        UpdateOption(
          order = it.order,
          text = it.text,
          description = it.description,
          warning = if (it.warning) it.description.notr() else null,
          avoidBetterQualities = it.avoidBetterQualities
        )
      },
      selectedUpdateToOption = dto.selectedUpdateToOption,
      keepUsingVersionToggle = dto.keepUsingVersionToggle,
      keepUsingVersionName = dto.keepUsingVersionName,
      installLocation = InstallLocation(
        fullPath = dto.installLocation.fullPath.toPath(),
        displayPath = dto.installLocation.displayPath
      ),
    )
  }

  private fun toCompactSettings(dto: CompactToolSettingsDto): CompactToolSettings {
    // Only customName is carried over.
    return CompactToolSettings(customName = dto.customName)
  }
}
