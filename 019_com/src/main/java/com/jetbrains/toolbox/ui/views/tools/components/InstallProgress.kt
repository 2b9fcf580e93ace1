/*
 * Renders an install progress row. When there is no action progress, it shows a loader with only
 * the title. Otherwise it shows a progress-driven loader inside a progress tooltip. Progress is
 * collected from the action's flow and sampled every 100 ms outside testing; the action's state is
 * collected separately and passed with the title into InstallProgressContent.
 */
package com.jetbrains.toolbox.ui.views.tools.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import kotlinx.coroutines.flow.sample
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.LocalTooltipStyle

@Composable
internal fun InstallProgress(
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
    when {
      // With no action progress, only the title is shown and onCancel is not used.
      actionProgress == null -> Loader {
        Text(title)
      }

      else -> {
        // In a testing environment the flow values are taken as they arrive, without sampling.
        val sampledFlow = when {
          LocalTestingEnvironment.current -> actionProgress.value
          else -> actionProgress.value.sample(100)
        }

        // Seeding with the flow's current value means the loader shows actual progress before the
        // first 100 ms sample is emitted.
        val progress by sampledFlow.collectAsState(actionProgress.value.value)
        val progressState by actionProgress.state.collectAsState()

        // The tooltip and the loader read the same sampled progress, so both always display one
        // value.
        ProgressTooltip(
          progress,
          tooltipPlacement = tooltipPlacement,
        ) {
          Loader(progress = progress) {
            InstallProgressContent(i18n, actionProgress, onCancel, title, progressState)
          }
        }
      }
    }
  }
}
