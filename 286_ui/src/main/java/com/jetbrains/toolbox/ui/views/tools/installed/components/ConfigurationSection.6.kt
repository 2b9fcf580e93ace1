package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState.IntelliJSettings
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.TooltipArea

// Radio group choosing between the shared JVM options file and a per-tool one.
@Composable
private fun RowScope.vmOptionsSourceGroup(
  ijSettings: IntelliJSettings,
  model: InstalledToolMetaViewModel,
  defaultSettingsLocation: String,
  i18n: I18n,
  osIntegration: OSIntegrationManager,
) {
  val reasonForNoSharedVmOptions = ijSettings.reasonForNoSharedVmOptions
  fun sharedOptionsLabel() = @Composable {
    if (reasonForNoSharedVmOptions != null) {
      // When the shared file is unavailable, the reason appears as a tooltip around the label
      // instead of plain text.
      TooltipArea(
        tooltip = reasonForNoSharedVmOptions,
        content = { sharedOptionsTooltipBody(i18n) },
      )
    } else {
      Text(text = i18n.tr(message = "Shared JVM options file location"))
    }
  }

  fun perToolOptionsLabel() = @Composable {
    Text(text = i18n.tr(message = "Per-tool JVM options file location"))
  }

  val reasonForNoCustomVmOptions = ijSettings.reasonForNoCustomVmOptions
  fun customVmOptionsLabel() = @Composable {
    // With a null reason this slot renders nothing, so the per-tool item shows no extra content
    // when it is available.
    reasonForNoCustomVmOptions?.let { reason ->
      Text(text = reason, modifier = Modifier.alignByBaseline())
    }
  }

  fun sharedOptionsContent() = @Composable {
    sharedOptionsRadioContent(
      i18n = i18n,
      defaultSettingsLocation = defaultSettingsLocation,
      ijSettings = ijSettings,
      osIntegration = osIntegration,
      reasonForNoSharedVmOptions = reasonForNoSharedVmOptions,
    )
  }

  // Radio ids are booleans matching useDefaultVmOptions: true selects the shared file and false
  // the per-tool one. Each item is enabled only while its reason string is null.
  val radioItems = listOf(
    RadioItem(
      id = true,
      enabled = reasonForNoSharedVmOptions == null,
      content = sharedOptionsContent(),
      label = sharedOptionsLabel(),
    ),
    RadioItem(
      id = false,
      enabled = reasonForNoCustomVmOptions == null,
      content = customVmOptionsLabel(),
      label = perToolOptionsLabel(),
    ),
  )

  val selectedRadio = ijSettings.useDefaultVmOptions

  RadioButtonGroup(
    items = radioItems,
    selectedId = selectedRadio,
    selectedIdChanged = { model.onIntellijSettingsChanged(ijSettings.copy(useDefaultVmOptions = it)) },
  )
}

private fun customVmOptionsChanged(
  model: InstalledToolMetaViewModel,
  ijSettings: IntelliJSettings,
  it: String,
) {
  model.onIntellijSettingsChanged(ijSettings.copy(customVmOptions = it))
}

private fun defaultDirectoriesChanged(
  model: InstalledToolMetaViewModel,
  ijSettings: IntelliJSettings,
  it: IDEDirectories,
) {
  model.onIntellijSettingsChanged(ijSettings.copy(ideDirectories = it))
}


/**
 * When defaultSettingsLocation is null, validate receives null as its second argument.
 */
private fun validateConfigPath(ijSettings: IntelliJSettings, selectedPath: String): String? =
  validate(selectedPath, ijSettings.defaultSettingsLocation?.toIDEDirectories()?.config?.value)

private fun validateSystemPath(ijSettings: IntelliJSettings, selectedPath: String): String? =
  validate(selectedPath, ijSettings.defaultSettingsLocation?.toIDEDirectories()?.system?.value)

private fun validatePluginsPath(ijSettings: IntelliJSettings, selectedPath: String): String? =
  validate(selectedPath, ijSettings.defaultSettingsLocation?.toIDEDirectories()?.plugins?.value)

private fun validateLogsPath(ijSettings: IntelliJSettings, selectedPath: String): String? =
  validate(selectedPath, ijSettings.defaultSettingsLocation?.toIDEDirectories()?.logs?.value)

private fun dataLocationChanged(
  model: InstalledToolMetaViewModel,
  ijSettings: IntelliJSettings,
  it: String,
) {
  // Data location changes go to onDataLocationChanged, not to onIntellijSettingsChanged.
  model.onDataLocationChanged(ijSettings.copy(dataLocation = it))
}

private fun defaultDirectoryWarning(ijSettings: IntelliJSettings, selectedPath: String): String? {
  // With a null defaultSettingsLocation the right side is null, so the warning shows only if
  // selectedPath.toIDEDirectories() is null too.
  val warning: String? =
    if (selectedPath.toIDEDirectories() ==
      ijSettings.defaultSettingsLocation?.toIDEDirectories()
    ) {
      "Using the default directory may cause setting conflicts with other IDEs."
    } else null
  return warning
}
