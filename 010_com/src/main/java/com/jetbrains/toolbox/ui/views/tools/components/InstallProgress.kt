/*
 * Shows a row with the install title inside a loader. When the state has no action progress, the
 * loader gets no progress value. Otherwise it collects the progress flow to drive the loader and
 * adds a Cancel link. A click asks the action to cancel, then reports a mouse interaction through
 * onCancel.
 */
package com.jetbrains.toolbox.ui.views.tools.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Loader
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState

import kotlinx.coroutines.flow.sample

import org.jetbrains.crystal.DefaultTooltipPlacement
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.testing.LocalTestingEnvironment

@Composable
fun InstallProgress(
  state: InstallProgressViewState,
  tooltipPlacement: TooltipPlacement? = DefaultTooltipPlacement,
  onCancel: (FusEnums.UIGenerator) -> Unit
) {
  val i18n = LocalI18n.current
  // Collected as Compose state, so the row recomposes whenever the title flow emits.
  val title by state.title.collectAsState()

  val actionProgress = state.actionProgress

  Row(
    modifier = Modifier.heightIn(min = 3.unit),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
  ) {
    // A null action progress means there is nothing to track or cancel, so only the title is
    // shown.
    if (actionProgress == null) {
      Loader(
        tooltipPlacement = tooltipPlacement,
      ) {
        Text(title)
      }
    } else {
      // Progress updates are throttled outside of the testing environment
      val flow = if (LocalTestingEnvironment.current) {
        actionProgress.state
      } else {
        // sample keeps only the latest value in each 100 ms window and drops updates in between.
        actionProgress.state.sample(100)
      }

      // Seeding with the current value lets the first frame show real progress rather than waiting
      // for a sample.
      val progress by flow.collectAsState(initial = actionProgress.state.value)

      Loader(
        progress = progress.value,
        tooltipPlacement = tooltipPlacement,
      ) {
        Text(title)
        Spacer(Modifier.width(2.5.unit))
        // The link is disabled when the action cannot be cancelled or has already been cancelled.
        LinkButton(
          text = i18n.tr("Cancel"),
          onClick = {
            actionProgress.cancel(trl("Cancelling…"))
            onCancel(FusEnums.UIGenerator.MOUSE)
          },
          enabled = progress.isCancelable && !progress.isCanceled
        )
      }
    }
  }
}
