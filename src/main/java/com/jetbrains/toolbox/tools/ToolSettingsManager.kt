package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/**
 * Reads and changes the settings of the installed tools, for tools on this machine or in a remote
 * environment.
 */
interface ToolSettingsManager {
  suspend fun getCompactSettings(): StateFlow<Map<ChannelId, CompactToolSettings>>

  suspend fun getSettings(channelId: ChannelId): StateFlow<ToolSettings?>

  suspend fun logsExist(channelId: ChannelId): Boolean

  /** The tool's logs, collected into one file, or null when it has none. */
  suspend fun getLogs(channelId: ChannelId): Path?

  suspend fun resetSettings(channelId: ChannelId)

  suspend fun setAutoUpdate(channelId: ChannelId, value: Boolean)

  suspend fun setCustomName(channelId: ChannelId, value: String?)

  /** Sets the quality the tool updates to, by its [UpdateOption.order]. */
  suspend fun setUpdateToOption(channelId: ChannelId, variant: Int)

  suspend fun setRunAsAdministrator(channelId: ChannelId, value: Boolean)

  suspend fun setRunInSplitMode(channelId: ChannelId, value: Boolean)

  suspend fun setKeepUsingVersionToggle(channelId: ChannelId, value: Boolean)

  suspend fun setShellLauncherName(channelId: ChannelId, value: String)

  suspend fun setIntelliJSettings(
    channelId: ChannelId,
    useDefaultVmOptions: Boolean,
    xmx: String?,
    ideDirectories: IDEDirectories,
  )

  /** Opens the tool's VM options file in an editor. */
  suspend fun editVmOptions(channelId: ChannelId)

  companion object {
    /** Why the VM options of a tool cannot be edited. */
    sealed class VMOptionsError(message: String) : Exception(message) {
      data object VMOptionsMissing : VMOptionsError("The tool has no VM options file") {
        private fun readResolve(): Any = VMOptionsMissing
      }

      data class VMOptionsFileNotFound(val path: Path) : VMOptionsError("VM options file $path not found")
    }
  }
}
