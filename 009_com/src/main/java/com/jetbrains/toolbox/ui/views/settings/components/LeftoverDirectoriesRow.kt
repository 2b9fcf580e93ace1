/*
 * Renders one vertically centered row with three parts: a link that records a usage event and
 * opens the leftover IDE directories screen, the current disk-usage text, and a context-help popup
 * with an explanation. The row reads the disk-usage State during composition, so the shown size
 * follows whatever the caller writes to that state.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

class LeftoverDirectoriesRow(
  private val i18n: I18n,
  private val statisticsManager: StatisticsManager,
  private val navigator: Navigator,
  private val humanizedDiskUsage: State<String>
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // On click, the statistics event is logged first, tagged as an open action triggered by the
      // mouse, and only then does the app navigate to Screen.LeftoverIDEDirectories.
      Link(
        text = i18n.tr("Clean up leftover tool directories…"),
        onClick = {
          statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
          }
          navigator.navigate(Screen.LeftoverIDEDirectories)
        }
      )
      Spacer(Modifier.width(0.75.unit))
      SecondaryText(
        text = humanizedDiskUsage.value,
        style = MaterialTheme.typography.body1,
      )
      Spacer(Modifier.width(1.unit))
      // The help content is composed through LeftoverDirectoriesHelpText with the same translator.
      ContextHelp(
        text = "More on leftover tools directories",
        content = { LeftoverDirectoriesHelpText(i18n).invoke() }
      )
    }
  }
}
