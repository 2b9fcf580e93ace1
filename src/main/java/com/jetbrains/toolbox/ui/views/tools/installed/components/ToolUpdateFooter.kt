/*
 * Renders a fixed-height footer row for a tool's update: Update and Skip buttons or install
 * progress, plus an optional what's-new link. Everything shown comes from
 * ToolUpdateFooterViewState, and user actions go to the caller through three callbacks, each given
 * UIGenerator.MOUSE by the buttons. The buttons and the progress share one Box and follow opposite
 * values of displayProgress, so they take turns in the same place.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource.TOOL_SETTINGS
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.components.tools.ToolDistributionInfo
import com.jetbrains.toolbox.ui.components.tools.UpdateButton
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.layout.HSpacer

/**
 * Each callback defaults to a no-op, so a caller can leave out any action it does not handle.
 */
@Composable
fun ToolUpdateFooter(viewState: ToolUpdateFooterViewState,
                     onSkip: (UIGenerator) -> Unit = {},
                     onUpdate: (UIGenerator) -> Unit = {},
                     onCancel: (UIGenerator) -> Unit = {}) {
  val i18n = LocalI18n.current
  Row(horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
      modifier = Modifier.fillMaxWidth().height(3.5.unit)) {
    Box {
      FastFadeInOut(!viewState.displayProgress) {
        Row {
          val update = viewState.update
          // With no update data, a plain primary Update button is shown. Otherwise UpdateButton
          // gets the update's version name, build number and download size, plus the what's-new
          // version and build.
          if (update == null) {
            Button(i18n.tr("Update"), primary = true) { onUpdate(UIGenerator.MOUSE) }
          }
          else {
            val toolDistributionInfo = ToolDistributionInfo(viewState.toolName,
                                                            update.distributionId.versionName,
                                                            update.distributionId.buildNumber,
                                                            update.downloadSize)
            UpdateButton(toolDistributionInfo,
                         viewState.whatsNewInTool.version,
                         viewState.whatsNewInTool.build) { onUpdate(UIGenerator.MOUSE) }
          }
          HSpacer(1.unit)
          Button(i18n.tr("Skip")) { onSkip(UIGenerator.MOUSE) }
        }
      }
      FastFadeInOut(viewState.displayProgress) {
        // onCancel is passed through unchanged. The tooltip is anchored at its top end, 8 dp right
        // of and 8 dp above the cursor.
        InstallProgress(viewState.installProgress, TooltipPlacement.CursorPoint(DpOffset(8.dp, (-8).dp),
                                                                                Alignment.TopEnd), onCancel)
      }
    }
    if (viewState.displayWhatsNewLink) {
      // With weight and fill = false, the link takes at most the width left after a 3-unit gap,
      // and it can be narrower than that.
      Row(modifier = Modifier.padding(start = 3.unit).weight(1f, fill = false), horizontalArrangement = Arrangement.End,
          verticalAlignment = Alignment.Top) {
        WhatsNewInToolLink(viewState.whatsNewInTool, sourceForFUS = TOOL_SETTINGS, modifier = Modifier.fillMaxWidth())
      }
    }
  }
}
