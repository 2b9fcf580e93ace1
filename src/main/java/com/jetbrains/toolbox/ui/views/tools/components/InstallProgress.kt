/*
 * Shows an install's progress from an InstallProgressViewState in two layouts: a row with a
 * tooltip (InstallProgress) and a page-header bar (InstallProgressBar). When the state has no
 * actionProgress, no measured progress is shown, only the title. Otherwise a Cancel link appears,
 * and it is enabled only while the progress state is cancelable and not yet canceled. Clicking it
 * calls actionProgress.cancel with a "Cancelling…" message, then reports onCancel with MOUSE as
 * the source.
 */
package com.jetbrains.toolbox.ui.views.tools.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.TooltipPlacement
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import com.jetbrains.toolbox.ui.views.wide.components.PageHeaderActionProgress
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import kotlinx.coroutines.flow.sample
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.LocalTooltipStyle

@Composable
fun InstallProgress(
  state: InstallProgressViewState,
  tooltipPlacement: TooltipPlacement? = LocalTooltipStyle.current.placement,
  onCancel: (FusEnums.UIGenerator) -> Unit
) {
  val i18n = LocalI18n.current
  val title by state.title.collectAsState()
  val actionProgress = state.actionProgress

  Row(
    modifier = Modifier.heightIn(min = 3.unit),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // A null actionProgress means nothing to measure, so Loader gets no progress value.
    if (actionProgress == null) {
      Loader {
        Text(title)
      }
    }
    else {
      // Sampling is skipped in the testing environment
      val progress by (if (LocalTestingEnvironment.current) actionProgress.value else remember(actionProgress) { actionProgress.value.sample(100L) }).collectAsState(actionProgress.value.value)
      // The sampled progress starts from the flow's current value, so the loader has a value
      // before the first 100 ms sample arrives.
      val progressState by actionProgress.state.collectAsState()

      // The same sampled value drives both the tooltip and the loader, so the two stay in step.
      ProgressTooltip(progress, tooltipPlacement = tooltipPlacement) {
        Loader(progress = progress) {
          Text(title)
          HSpacer(2.5.unit)
          Link(
            i18n.tr("Cancel"),
            enabled = progressState.isCancelable && !progressState.isCanceled,
            onClick = remember(actionProgress, onCancel) {
              {
                // The click lambda is remembered per actionProgress and onCancel pair, so a new
                // progress object or callback rebuilds it.
                actionProgress.cancel(trl("Cancelling…"))
                onCancel(FusEnums.UIGenerator.MOUSE)
              }
            }
          )
        }
      }
    }
  }
}

@Composable
fun InstallProgressBar(
  state: InstallProgressViewState,
  modifier: Modifier = Modifier,
  onCancel: (FusEnums.UIGenerator) -> Unit,
) {
  val i18n = LocalI18n.current
  val title by state.title.collectAsState()
  val actionProgress = state.actionProgress

  // Here the progress flow is passed on as it is, with no sampling, and trailing is null without
  // actionProgress, so no Cancel link is shown.
  PageHeaderActionProgress(
    title = title,
    progress = actionProgress?.value,
    modifier = modifier,
    trailing = actionProgress?.let { progress ->
      {
        // The cancel state is collected inside the trailing slot, so only that slot recomposes
        // when cancelability changes.
        val progressState by progress.state.collectAsState()

        Link(
          text = i18n.tr("Cancel"),
          modifier = Modifier.testTag("installProgressCancel"),
          enabled = progressState.isCancelable && !progressState.isCanceled,
          onClick = remember(progress, onCancel) {
            {
              progress.cancel(trl("Cancelling…"))
              onCancel(FusEnums.UIGenerator.MOUSE)
            }
          }
        )
      }
    }
  )
}
