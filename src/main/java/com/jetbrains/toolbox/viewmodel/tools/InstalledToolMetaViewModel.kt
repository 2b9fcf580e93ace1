/*
 * Declares what backs an installed tool's settings and actions screen. It exposes a state flow to
 * observe, commands such as update, uninstall, resetting settings and log access, and a callback
 * for each editable setting.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState.IntelliJSettings
import kotlinx.coroutines.flow.StateFlow

interface InstalledToolMetaViewModel {

  val state: StateFlow<InstalledToolMetaViewState>

  /**
   * Returns a separate view model for the uninstall dialog of the given channel.
   */
  fun uninstall(channelId: ChannelId): UninstallToolDialogViewModel

  fun update()
  fun cancelUpdate()
  fun skipUpdate()
  fun resetAllSettings()
  /**
   * The suspend members can be called only from a coroutine or another suspend function.
   */
  suspend fun openVmOptions()
  suspend fun logFileExists(): Boolean
  suspend fun showLogFiles()

  fun onCustomNameChanged(customName: String?)
  fun onInstallUpdatesAutomatically(value: Boolean)
  fun onDataLocationChanged(settings: IntelliJSettings)
  fun onIntellijSettingsChanged(settings: IntelliJSettings)
  fun onKeepUsingVersionToggle(keepUnlockedVersion: Boolean)
  fun onRunAsAdministratorValueChanged(settings: Boolean)
  fun onRunInSplitModeValueChanged(runInSplitMode: Boolean)
  fun onSelectedUpdateToOption(option: Int)
  fun onShellScriptNameChanged(name: String)
  fun onTerminalTargetChange(target: TerminalLaunchTarget)
  fun refreshTerminals()
}
