/*
 * Renders a two-option radio group that chooses between the default JVM options and a custom
 * options file location. The selected id mirrors useDefaultVmOptions. Picking an option sends the
 * view model a settings copy with that flag set. Whenever reasonForNoCustomVmOptions is non-null,
 * the custom option is disabled and shows that reason as its tooltip.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.InstalledToolSettingsViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.PositionedLabels
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem

@Composable
internal fun RowScope.VmOptionsSourceField(
  ijSettings: InstalledToolSettingsViewState.IntelliJSettings,
  model: InstalledToolMetaViewModel,
  i18n: I18n,
  osIntegration: OSIntegrationManager,
) {
  val reasonForNoCustomVmOptions = ijSettings.reasonForNoCustomVmOptions

  RadioButtonGroup(
    items = listOf(
      RadioItem(true, content = { DefaultVmOptionsLabel(i18n, osIntegration, ijSettings) }),
      RadioItem(
        id = false,
        tooltip = reasonForNoCustomVmOptions,
        enabled = reasonForNoCustomVmOptions == null,
        content = {
          PositionedLabels.right(i18n.tr("Custom JVM options file location"), reasonForNoCustomVmOptions == null)
        }
      )
    ),
    selectedId = ijSettings.useDefaultVmOptions
  ) {
    // Here it is the chosen id: true selects the default options and false selects the custom
    // file.
    model.onIntellijSettingsChanged(ijSettings.copy(useDefaultVmOptions = it))
  }
}
