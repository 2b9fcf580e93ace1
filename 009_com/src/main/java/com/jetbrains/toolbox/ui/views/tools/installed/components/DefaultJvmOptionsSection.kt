/*
 * Renders a settings section that shows where the default JVM options file is and lets the user
 * open that location in the system file manager. An indented column holds a label on top and a row
 * below it. The row has a folder icon button wrapped in a tooltip, followed by the path as
 * secondary text.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.viewmodel.InstalledToolSettingsViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Directory as directory

@Composable
fun DefaultJvmOptionsSection(i18n: I18n, osIntegration: OSIntegrationManager, ijSettings: InstalledToolSettingsViewState.IntelliJSettings) {

  Column(
    modifier = Modifier.padding(start = 1.unit),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {

    // Stored as a lambda and passed as onClick, so the OS integration opens the path only when the
    // button is clicked, not each time the section is composed.
    val open = { osIntegration.openPath(ijSettings.defaultSettingsLocation) }

    Label(text = i18n.tr("Default JVM options file location"))

    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {

      // The {{fileManager}} placeholder is filled with the name reported by the OS integration, so
      // the tooltip names the platform's own file manager.
      TooltipArea(tooltip = i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegration.getFileManagerName())) {
        IconButton(
          Icon.directory,
          2.unit,
          2.25.unit,
          onClick = open,
          tint = SECONDARY_TEXT_COLOR.current
        )
      }

      // Shows the same path that the button opens, so what the user reads matches what the click
      // opens.
      SecondaryText(text = ijSettings.defaultSettingsLocation)

    }

  }

}
