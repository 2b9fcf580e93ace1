/*
 * Draws a linear progress bar for an action: indeterminate when there is no progress flow,
 * otherwise determinate and wrapped in a percentage tooltip. The public entry pulls the flow out
 * of the view model and hands it to a private renderer. The renderer collects the flow as state,
 * sampled every 100 ms outside tests, and animates the bar toward each new value.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.sample
import org.jetbrains.crystal.testing.LocalTestingEnvironment

@Composable
fun RenderProgress(progress: ActionProgressViewModel?, indicatorModifier: Modifier) = RenderProgressFromFlow(progress?.value, indicatorModifier)

@OptIn(FlowPreview::class)
@Composable
private fun RenderProgressFromFlow(progressFlow: StateFlow<Float>?, indicatorModifier: Modifier) {
  // A null view model or flow yields an indeterminate bar with no tooltip.
  if (progressFlow == null)
    LinearProgressIndicator(modifier = indicatorModifier)
  else {
    // Updates are throttled outside of the testing environment
    val progressAsState =
      if (LocalTestingEnvironment.current)
        progressFlow.collectAsState(progressFlow.value)
      else
        progressFlow.sample(100).collectAsState(progressFlow.value)
    // remember keeps one Animatable across recompositions, seeded only once from the first
    // collected value.
    val aniObj = remember { Animatable(progressAsState.value) }
    // The tooltip reports the latest target value while the bar shows the animated one, so the two
    // can briefly differ.
    ProgressTooltip(progress = progressAsState.value) {
      LinearProgressIndicator(progress = aniObj.value, modifier = indicatorModifier)
    }
    // Keying on the value restarts the effect on each change, cancelling any running animation so
    // the next one starts from the bar's current position.
    LaunchedEffect(progressAsState.value) {
      aniObj.animateTo(progressAsState.value, ProgressIndicatorDefaults.ProgressAnimationSpec)
    }
  }
}
