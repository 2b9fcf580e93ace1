/*
 * Shows an available tool's install footer as a fixed-height row that swaps between an install
 * button and install progress. Whether the view state holds progress decides which one is visible.
 * The button reports the distribution with a mouse UI generator, while cancel reports the channel
 * with whatever generator the progress control supplies.
 */
package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.ToolInstallFooterViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

@Composable
fun ToolInstallFooter(
  viewState: ToolInstallFooterViewState,
  onInstall: (DistributionId, UIGenerator) -> Unit,
  onCancel: (ChannelId, UIGenerator) -> Unit,
) {
  // Both fades read this one flag, so the button and the progress are never meant to show
  // together.
  val displayProgress = viewState.installProgress != null

  // The fixed height keeps the footer's size steady while its two children swap.
  Box(Modifier.fillMaxWidth().height(3.5.unit), contentAlignment = Alignment.CenterStart) {
    FastFadeInOut(!displayProgress) {
      Button(
        text = viewState.installText,
        onClick = { onInstall(viewState.distributionId, UIGenerator.MOUSE) },
        modifier = Modifier.testTag("installButton"),
        primary = true,
      )
    }
    FastFadeInOut(displayProgress) {
      // This renders nothing once progress turns null, so the progress control only ever gets a
      // non-null value.
      viewState.installProgress?.let {
        // Cancel is passed on only when the view state has a channel id; otherwise the click has
        // no effect.
        InstallProgress(
          installProgress = it,
          tooltipPlacement = TooltipPlacement.CursorPoint(DpOffset(8.dp, (-8).dp), Alignment.TopEnd),
          onCancelInstall = { uiGenerator -> viewState.channelId?.let { onCancel(it, uiGenerator) } })
      }
    }
  }
}
