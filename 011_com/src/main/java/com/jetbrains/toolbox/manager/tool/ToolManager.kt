package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolTerminator
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import okio.toPath

/**
 * Operations return Unit, except install, which returns the channel id the new tool gets.
 */
interface ToolManager {

  /**
   * A map of channelId to current mutable state of the channel.
   */
  val channelState: Map<ChannelId, StateFlow<ChannelState>>

  /**
   * Current state of managed tools and channels. Emits new value on every model change.
   */
  val model: StateFlow<Map<ChannelId, ChannelState>>

  /**
   * Unlike model, this SharedFlow has no current value, so a collector sees only the transitions
   * emitted while it collects.
   */
  val transitions: SharedFlow<TransitionEvent<ChannelState, ChannelEvent>>

  /**
   * Install given tool.
   */
  fun install(
    build: ToolBuild,
    source: InstallSource = InstallSource.InstalledByUser,
    localInstallationPath: Path? = null,
    previousChannelId: String? = null,
  ): ChannelId

  /**
   * Change tool version for the given tool channel.
   */
  fun updateTo(channelId: ChannelId, toolBuild: ToolBuild)

  /**
   * Update tool in the given channel to the newest available version.
   */

  fun update(channelId: ChannelId)

  /**
   * Allow to update again after it was skipped.
   */
  fun updateToSkipped(channelId: ChannelId)

  /**
   * Downgrade the tool of the [channelId] channel.
   */
  fun downgrade(channelId: ChannelId)

  /**
   * Uninstall the tool given by the [channelId]
   */
  fun uninstall(channelId: ChannelId)

  /**
   * Unlike uninstall, this suspends and returns a possibly null result, so callers must handle
   * null.
   */
  suspend fun canUninstall(channelId: ChannelId): UninstallResult?

  /**
   * Move all the tools to the given [Path]
   */
  fun changeInstallationDirectory(newPath: Path)

  /**
   * Change channel related settings for the tools in the given channel
   */
  fun changeChannelSettings(channelId: ChannelId, transformer: (Channel) -> Channel)

  /**
   * Change settings of the [ToolInstance] in the given channel
   */
  fun changeToolInstance(channelId: ChannelId, transformer: (ToolInstance) -> ToolInstance)

  /**
   * Reconfigure all tools with the given [ToolReconfigurator]
   */
  fun reconfigureAll(reconfigurator: ToolReconfigurator)

  /**
   * Reconfigure the tool in the given channel with the given [ToolReconfigurator]
   */
  fun reconfigure(channelId: ChannelId, reconfigurator: ToolReconfigurator)

  /**
   * Reset settings to default only if tool is not running
   */
  fun reconfigureClosed(channelId: ChannelId, terminator: ToolTerminator, reconfigurator: ToolReconfigurator)

  /**
   * Update all tool channels with available updates
   */
  fun updateAll()

  /**
   * Cancel tool installation or update to a newer version
   */
  fun cancel(channelId: ChannelId)

  /**
   * Search potential updates for the given [channelId]
   */
  fun refresh(channelId: ChannelId)

  /**
   * Reset settings related to the given channel
   */
  fun resetSettings(channelId: ChannelId)

  /**
   * Skip the given update build
   */
  fun skipUpdate(channelId: ChannelId, buildToSkip: String)

  /**
   * From a [Path], resolves the corresponding [ChannelId], if it exists within the current model.
   */
  fun tryFindChannelIdByInstallationPath(path: Path): ChannelId?

  /**
   * From a potential [IdeConnection], resolves the corresponding [ChannelId], if it exists within the current model.
   */
  fun tryFindChannelId(ideConnection: IdeConnection): ChannelId? {
    // If the connection has no IntelliJ information or installation directory, this returns null
    // without a lookup. Otherwise the directory string, such as "/opt/idea", becomes an okio Path
    // and is matched against the model.
    return ideConnection.intelliJToolInformation
      ?.installationDirectory
      ?.toPath()
      ?.let { tryFindChannelIdByInstallationPath(it) }
  }
}
