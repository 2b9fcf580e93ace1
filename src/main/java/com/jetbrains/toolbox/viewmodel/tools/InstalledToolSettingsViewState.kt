/*
 * Holds the immutable view state for one installed tool's settings screen: its channel, optional
 * install location and update metadata, configuration section, and flags for allowed actions.
 * Nested data classes group the update choices, install location display, shell script naming and
 * IntelliJ VM and directory settings. normalizeQualityOptions builds the update options to show,
 * adding an entry when the selected quality has none.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import okio.Path

/**
 * The internal constructor limits construction to this module, while the properties stay public
 * for reading.
 */
data class InstalledToolSettingsViewState internal constructor(

  val channelId: ChannelId,

  val installLocation: InstallLocation?,
  val updateMetadata: UpdateMetadata?,
  val configurationSection: ConfigurationSection,

  val uninstallationAllowed: Boolean,
  val updateAllowed: Boolean,
  val isIdle: Boolean
) {

  /**
   * Returns null whenever updateAllowed is false, even if updateMetadata is set, so callers can
   * check this single value before showing update controls.
   */
  val updateSettings: UpdateMetadata?
    get(): UpdateMetadata? {
      return if (updateMetadata != null && updateAllowed) {
        updateMetadata
      }
      else {
        null
      }
    }


  /**
   * order is the only key normalizeQualityOptions uses, both to match an ApplicationQuality and to
   * sort the list.
   */
  data class UpdateOption(
    val order: Int,
    val text: String,
    val description: String,
    val warning: Boolean,
    val avoidBetterQualities: Boolean,
    val noLongerSupported: Boolean = false
  )

  /**
   * normalizeQualityOptions returns a list and a selection with the same types as updateToOptions
   * and selectedUpdateToOption.
   */
  data class UpdateMetadata(
    val installUpdatesAutomatically: LockableValue<Boolean>,

    val updateToOptions: List<UpdateOption>,
    val selectedUpdateToOption: UpdateOption,

    val keepUsingVersionToggle: Boolean,
    val keepUsingVersionName: String?,
    val readyToUpdate: Boolean
  )

  data class InstallLocation(
    val fullPath: String,
    val displayPath: String,
    val errorMessage: String?,
    val displayShowButton: Boolean
  )

  data class ShellScript(
    val name: String?,
    val defaultName: String,
  )

  data class ConfigurationSection(
    val displayName: String?,
    val runAsAdmin: Boolean?,
    val runInSplitMode: Boolean?,
    val intellijSettings: IntelliJSettings?,
    val resetAllSettingsToolName: String,
    val shellScript: ShellScript?,
    val terminal: SettingsViewState.Terminal?
  )

  data class IntelliJSettings(
    val defaultSettingsLocation: Path?,
    val useDefaultVmOptions: Boolean,
    val xmx: String?,
    val defaultXmx: String,
    val dataLocation: String,
    val ideDirectories: IDEDirectories,
    val reasonForNoCustomVmOptions: String?,
    val reasonForNoSharedVmOptions: String?,
    val advancedIDEDirectoryManagementEnabled: Boolean
  )
}

/**
 * Returns list of quality options that should be displayed in the UI. In case the selected quality is outside
 * the provided list of options a custom option is created and returned as the selected option.
 */
fun normalizeQualityOptions(
    qualityList: List<InstalledToolSettingsViewState.UpdateOption>,
    selectedQuality: ApplicationQuality,
): Pair<List<InstalledToolSettingsViewState.UpdateOption>, InstalledToolSettingsViewState.UpdateOption> {
    // Matching uses order, not name. For example, options ordered 1 and 3 with a selected quality
    // of order 2 produce a new option flagged noLongerSupported, with no warning or
    // avoidBetterQualities. It is returned as the selection, and the list becomes orders 1, 2, 3.
    return qualityList.find { it.order == selectedQuality.order }?.let {
        qualityList to it
    } ?: InstalledToolSettingsViewState.UpdateOption(
        selectedQuality.order,
        selectedQuality.name,
        selectedQuality.description,
        false,
        false,
        true
    ).let { customOption ->
        (qualityList + customOption).sortedBy { it.order } to customOption
    }
}
