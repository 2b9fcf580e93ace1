/*
 * Shows the install area for an available tool as a full-width, fixed-height box that fades
 * between a primary install button and an install-progress view. Which one shows depends only on
 * whether the view state carries install progress. The button reports a mouse source with the
 * distribution id, and cancel passes on the progress view's own source with the channel id.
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
  // A non-null progress means an install is under way, so the button is hidden.
  val showInstallProgress = viewState.installProgress != null
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(3.5.unit),
    contentAlignment = Alignment.CenterStart
  ) {
    FastFadeInOut(visible = !showInstallProgress) {
      Button(
        text = viewState.installText,
        onClick = { onInstall(viewState.distributionId, UIGenerator.MOUSE) },
        modifier = Modifier.testTag("installButton"),
        primary = true,
      )
    }

    // The flag is the opposite of the button's, so only one of the two stays visible once the
    // fades finish.
    FastFadeInOut(showInstallProgress) {
      // Progress is checked for null again here, so nothing renders without it. A cancel is
      // ignored when the channel id is null.
      viewState.installProgress?.let { state ->
        InstallProgress(
          state = state,
          tooltipPlacement = TooltipPlacement.CursorPoint(
            alignment = Alignment.TopEnd,
            offset = DpOffset(8.dp, (-8).dp)
          ),
          onCancel = { uiSource -> viewState.channelId?.let { onCancel(it, uiSource) } }
        )
      }
    }
  }
}
