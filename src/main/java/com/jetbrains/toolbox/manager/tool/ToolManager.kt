/*
 * Declares the contract for managing tool channels: observable per-channel state, plus installing,
 * updating, uninstalling and reconfiguring them. Callers read state through flows keyed by
 * ChannelId and act on a channel by passing back the ChannelId that install or sideInstall
 * returned. The ToolBuild overload of install unpacks the build and forwards it to the
 * ToolId/version/BuildNumber overload. tryFindChannelId maps an IDE connection to a channel by
 * normalizing the connection's installation directory and then looking it up by path.
 */
package com.jetbrains.toolbox.manager.tool

import com.intellij.station.comms.services.IdeConnection
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolTerminator
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import okio.Path.Companion.toPath

interface ToolManager {
  val state: Map<ChannelId, StateFlow<State>>
  val channelState: Map<ChannelId, StateFlow<ChannelState>>
  /**
   * model holds a single snapshot map of every channel's state, while channelState gives one flow
   * per ChannelId.
   */
  val model: StateFlow<Map<ChannelId, ChannelState>>
  val updateAllWaitingChannels: StateFlow<Set<ChannelId>>
  /**
   * Because this is a SharedFlow, it carries events rather than a current value, so a collector
   * sees only what is emitted while it is subscribed, plus any replay the implementation
   * configures.
   */
  val transitions: SharedFlow<TransitionEvent<State, ChannelEvent>>

  fun install(
    toolId: ToolId,
    version: String,
    build: BuildNumber,
    installSource: InstallSource = InstallSource.InstalledByUser,
    installationDirectoryPath: Path? = null,
    preconceivedChannelId: String? = null,
    isUnmanaged: Boolean = false,
  ): ChannelId

  fun install(
    toolId: ToolId,
    build: BuildNumber,
    installSource: InstallSource = InstallSource.InstalledByUser,
    installationDirectoryPath: Path? = null,
    preconceivedChannelId: String? = null,
    isUnmanaged: Boolean = false,
  ): ChannelId

  fun install(
    build: ToolBuild,
    source: InstallSource = InstallSource.InstalledByUser,
    installationDirectory: Path? = null,
    preconceivedChannelId: String? = null,
    isUnmanaged: Boolean = false,
  ): ChannelId {
    // Fields are taken from the build as follows: tool.toolId, version.name and build.id, with
    // source passed through as installSource.
    return install(
      toolId = build.tool.toolId,
      version = build.version.name,
      build = build.build.id,
      installSource = source,
      installationDirectoryPath = installationDirectory,
      preconceivedChannelId = preconceivedChannelId,
      isUnmanaged = isUnmanaged
    )
  }

  fun sideInstall(
    toolBuild: ToolBuild,
    leaveToToolAgency: Boolean,
  ): ChannelId

  fun update(channelId: ChannelId)
  fun updateToSkipped(channelId: ChannelId)
  fun downgrade(channelId: ChannelId)
  fun uninstall(channelId: ChannelId)
  suspend fun canUninstall(channelId: ChannelId): UninstallResult
  fun changeInstallationDirectory(newInstallationDirectoryPath: Path)

  /**
   * modify receives the channel's current Channel and returns the replacement.
   */
  fun changeChannelSettings(channelId: ChannelId, modify: (Channel) -> Channel)
  fun changeToolInstance(channelId: ChannelId, modify: (ToolInstance) -> ToolInstance)

  fun reconfigureAll(toolReconfigurator: ToolReconfigurator)
  fun reconfigure(channelId: ChannelId, toolReconfigurator: ToolReconfigurator)

  fun reconfigureClosed(
    channelId: ChannelId,
    toolTerminator: ToolTerminator,
    toolReconfigurator: ToolReconfigurator,
    build: BuildNumber,
  )

  fun updateAll()
  fun cancel(channelId: ChannelId)
  fun refresh(channelId: ChannelId)
  fun resetSettings(channelId: ChannelId)
  fun skipUpdate(channelId: ChannelId, version: BuildNumber)
  fun updateTo(channelId: ChannelId, toolBuild: ToolBuild)
  fun abandon(channelId: ChannelId)

  fun tryFindChannelIdByInstallationPath(installationPath: Path): ChannelId?

  fun tryFindChannelId(ideConnection: IdeConnection): ChannelId? {
    // A missing tool information, a missing installation directory or a null sanitized path each
    // yield null without calling tryFindChannelIdByInstallationPath.
    return sanitizeInstallationDirectoryPath(ideConnection.intelliJToolInformation?.installationDirectory?.toPath())
      ?.let { tryFindChannelIdByInstallationPath(it) }
  }

  companion object {
    /**
     * Drops a trailing **Contents** segment from the installation directory [Path]
     */
    fun sanitizeInstallationDirectoryPath(path: Path?): Path? {
      // Only the last segment is compared, and it must match exactly: "/Apps/X.app/Contents"
      // becomes "/Apps/X.app", "/Apps/X.app/Contents/bin" is returned unchanged, and null stays
      // null.
      return if (path?.name == "Contents") path?.parent
      else path
    }
  }
  fun stopToUpdate(channelId: ChannelId, leaveToToolAgency: Boolean)
}
