/*
 * Shows an update option's description in the warning colour when the option is flagged as a
 * warning, otherwise in the surrounding content colour.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

@Composable
internal fun UpdateOptionDescription(option: InstalledToolSettingsViewState.UpdateOption) {
  val color = if (option.warning)
    WARNING_TEXT_COLOR.current
  else
    LocalContentColor.current

  Text(
    option.description, color = color
  )
}
