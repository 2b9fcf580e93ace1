package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.alignedByBaseline

private fun logExpandSection(
  generator: FusEnums.UIGenerator,
  settings: FusFieldDescriptions.UISettings
) {
  settings.action = FusEnums.UIAction.EXPAND_SECTION
  settings.generator = generator
  settings.section = FusEnums.SelfSettingsSection.CONFIGURATION
}

private fun logToolSettingsClick(
  statisticsManager: StatisticsManager,
  generator: FusEnums.UIGenerator
) {
  statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) { settings ->
    logExpandSection(
      generator,
      settings
    )
  }
}

private fun onDisplayNameChanged(
  model: InstalledToolMetaViewModel,
  displayName: MutableState<TextFieldValue>,
  value: TextFieldValue
) {
  // Selection-only edits leave the text unchanged, so the model is notified only when the text
  // differs; compare before storing the new value.
  if (value.text != displayNameValue(displayName).text) {
    // An empty name resets the custom name
    model.onCustomNameChanged(value.text.takeIf(String::isNotEmpty))
  }

  // Always store the value, even when the text matches, so cursor and selection moves are kept.
  setDisplayNameValue(displayName, value)
}

@Composable
private fun ijSettingsIconButton(
  ijSettings: InstalledToolSettingsViewState.IntelliJSettings,
  osIntegration: OSIntegrationManager
) {
  // Keyed on both inputs so the click handler stays the same across recompositions and is rebuilt
  // only when either changes.
  val onFolderClick = remember(ijSettings, osIntegration) {
    {
      ijSettings.defaultSettingsLocation?.let(osIntegration::openPath)
      // Forces the lambda to return Unit whatever openPath returns; with no default location the
      // click does nothing.
      Unit
    }
  }
  IconButton(
    GenericImageKeys.Folder,
    size = 2.25.unit,
    backgroundSize = 1.75.unit,
    backgroundColor = LocalContentColor.current,
    onClick = onFolderClick
  )
}

@Composable
private fun showInFileManagerTooltip(
  i18n: I18n,
  osIntegration: OSIntegrationManager,
  ijSettings: InstalledToolSettingsViewState.IntelliJSettings
) {
  TooltipArea(
    tooltip = i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegration.fileManagerName)
  ) {
    ijSettingsIconButton(ijSettings, osIntegration)
  }
}

@Composable
private fun defaultSettingsLocationRow(
  reason: String?,
  defaultSettingsLocation: String,
  i18n: I18n,
  osIntegration: OSIntegrationManager,
  ijSettings: InstalledToolSettingsViewState.IntelliJSettings
) {
  // When a reason is given the row is not shown at all.
  if (reason == null) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(0.25.unit),
      verticalAlignment = Alignment.Top
    ) {
      // Keeps the icon on the same baseline as the path text beside it.
      alignedByBaseline {
        showInFileManagerTooltip(i18n, osIntegration, ijSettings)
      }
      Text(defaultSettingsLocation, modifier = Modifier.alignByBaseline())
    }
  }
}

@Composable
private fun sharedJvmOptionsLabel(i18n: I18n) {
  Text(i18n.tr("Shared JVM options file location"))
}
