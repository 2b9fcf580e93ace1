/*
 * Shows a footer row for a tool update: either Update and Skip buttons or an install progress
 * indicator, cross-faded on viewState.displayProgress, plus an optional "what's new" link on the
 * right. The button clicks call onUpdate or onSkip with UIGenerator.MOUSE, and the progress
 * indicator gets onCancel.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

/**
 * Every callback defaults to a no-op, so callers pass only the actions they handle.
 */
@Composable
fun ToolUpdateFooter(
  viewState: ToolUpdateFooterViewState,
  onSkip: (uiGenerator: UIGenerator) -> Unit = {},
  onUpdate: (uiGenerator: UIGenerator) -> Unit = {},
  onCancel: (UIGenerator) -> Unit = {},
) {
  val i18n = LocalI18n.current

  Row(modifier = Modifier.fillMaxWidth().height(3.5.unit), verticalAlignment = Alignment.CenterVertically) {
    // Both fade groups sit in one Box at the same top-start spot, so swapping buttons for progress
    // does not move the rest of the row.
    Box(contentAlignment = Alignment.TopStart) {
      // The two fade conditions are opposites, so the buttons fade out as the progress fades in,
      // and back.
      FastFadeInOut(!viewState.displayProgress) {
        Row(verticalAlignment = Alignment.Top) {
          Button(text = i18n.tr("Update"), primary = true) {
            onUpdate(UIGenerator.MOUSE)
          }
          Spacer(modifier = Modifier.width(1.unit))
          Button(text = i18n.tr("Skip")) {
            onSkip(UIGenerator.MOUSE)
          }
        }
      }
      FastFadeInOut(viewState.displayProgress) {
        // The tooltip follows the cursor, offset 8dp right and 8dp up.
        InstallProgress(viewState.installProgress,
          placement = TooltipPlacement.CursorPoint(offset = DpOffset(8.dp, (-8).dp), alignment = Alignment.TopEnd),
          onCancel)
      }
    }

    if (viewState.displayWhatsNewLink) {
      // weight(1f) takes the row's leftover width and Arrangement.End pushes the link to the far
      // right, 3 units clear of the buttons.
      Row(modifier = Modifier.padding(start = 3.unit).weight(1f), horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top) {
        WhatsNewInToolLink(viewState.whatsNewInTool, UISource.TOOL_SETTINGS, isButton = true, showArrow = true)
      }
    }
  }

}
