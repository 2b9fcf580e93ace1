/*
 * Holds an immutable snapshot of the settings shown for one installed tool channel, split into
 * nested data classes for install location, update choices and configuration. As data classes,
 * they compare by value and change only through copy, so each edit yields a new state object.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import okio.Path

data class InstalledToolSettingsViewState(
  val channelId: ChannelId,
  val installLocation: InstallLocation,
  val installUpdatesAutomatically: LockableValue<Boolean>,
  val updateToOptions: List<UpdateOption>,
  val selectedUpdateToOption: Int,
  val keepUsingVersionToggle: Boolean,
  val keepUsingVersionName: String?,
  val configurationSection: ConfigurationSection,
  val readyToUpdate: Boolean
) {
  data class ConfigurationSection(
    val displayName: String?,
    val runAsAdmin: Boolean?,
    val runInSplitMode: Boolean?,
    val intellijSettings: IntelliJSettings?,
    val resetAllSettingsToolName: String,
    val shellScript: ShellScript?
  )

  data class ShellScript(
    val name: String?,
    val defaultName: String
  )

  /**
   * xmx may be null, but defaultXmx is always present, so a heap value exists even when no custom
   * one is set.
   */
  data class IntelliJSettings(
    val defaultSettingsLocation: Path?,
    val useDefaultVmOptions: Boolean,
    val xmx: String?,
    val defaultXmx: String,
    val dataLocation: String,
    val reasonForNoCustomVmOptions: String?
  )

  data class InstallLocation(
    val fullPath: String,
    val displayPath: String,
    val errorMessage: String?,
    val displayShowButton: Boolean,
  )

  data class UpdateOption(
    val order: Int,
    val text: String,
    val description: String,
    val warning: Boolean,
  )
}
