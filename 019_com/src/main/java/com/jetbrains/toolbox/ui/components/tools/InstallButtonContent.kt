/*
 * Draws the install button that sits inside the tooltip of an available tool row. A click first
 * logs a statistics event for the tool and only then calls onInstallRequest. The button's visible
 * label is just the translated word Install, while its accessibility text also names the tool.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit

internal class InstallButtonContent(
  private val i18n: I18n,
  private val availableTool: AvailableToolViewState,
  private val statistics: StatisticsManager,
  private val onInstallRequest: () -> Unit
) : Function2<Composer, Int, Unit> {
  override fun invoke(
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "C800@30856L746:Tool.kt#qrpxgj")
    // Unlike the other content classes, this one tests the run condition positively and puts the
    // skip in the else branch; the effect is the same.
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          -57263195,
          changed,
          -1,
          "com.jetbrains.toolbox.ui.components.tools.AvailableToolDescription.<anonymous>.<anonymous>.<anonymous> (Tool.kt:800)"
        )
      }
      Box(
        modifier = Modifier.padding(
          vertical = 0.25.unit
        ),
        contentAlignment = Alignment.TopStart
      ) {
        Button(
          onClick = {
            statistics.logger.logVararg(
              Fus.Counters.UI.availableTools
            ) {
              action = FusEnums.UIAction.INSTALL
              generator = FusEnums.UIGenerator.MOUSE
              tool = availableTool.toolId
              source = FusEnums.UISource.TOOL_TAB
              build = availableTool.latestBuildNumber
            }
            onInstallRequest()
          },
          text = i18n.tr("Install"),
          modifier = Modifier.semantics(
            mergeDescendants = false
          ) {
            // Screen readers announce which tool gets installed
            text = AnnotatedString(
              i18n.tr("Install {{toolName}}", "toolName" to availableTool.name)
            )
          }
        )
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

}
