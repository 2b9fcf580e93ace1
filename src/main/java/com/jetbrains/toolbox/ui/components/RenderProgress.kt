/*
 * Draws linear progress bars from progress flows. RenderProgress and RenderProgressFromFlow show
 * an indeterminate bar when there is no flow. Otherwise they collect a sampled value and animate a
 * determinate bar toward it, and the flow variant also wraps the bar in ProgressTooltip.
 * rememberSampled is shared with rememberProgressDetails.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.sample
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import kotlin.time.Duration.Companion.milliseconds

@Composable
fun RenderProgress(
    progress: ActionProgressViewModel?,
    modifier: Modifier = Modifier,
) {
    val stateFlow = progress?.value

    if (stateFlow == null) {
        LinearProgressIndicator(
            modifier = modifier
        )
    } else {
        val progressValue by stateFlow.collectSampledAsState()
        AnimatedProgressBar(progressValue, modifier)
    }
}

@Composable
fun RenderProgressFromFlow(
    progressFlow: StateFlow<Float>?,
    modifier: Modifier = Modifier,
) {
    if (progressFlow == null) {
        LinearProgressIndicator(
            modifier = modifier
        )
    } else {
        val progressValue by progressFlow.collectSampledAsState()
        ProgressTooltip(progressValue) {
            AnimatedProgressBar(progressValue, modifier)
        }
    }
}

@Composable
private fun AnimatedProgressBar(progress: Float, modifier: Modifier) {
    // The Animatable is created once with the first value. Later values reach it only through
    // animateTo.
    val animatedProgress = remember { Animatable(progress) }
    LinearProgressIndicator(progress = animatedProgress.value, modifier = modifier)

    // Each new progress cancels the running effect and starts animateTo from the bar's current
    // position, so the bar retargets instead of jumping.
    LaunchedEffect(progress) {
        animatedProgress.animateTo(progress, ProgressIndicatorDefaults.ProgressAnimationSpec)
    }
}

@Composable
fun StateFlow<Float>.rememberSampled(): Flow<Float> {
    val testing = LocalTestingEnvironment.current
    // Outside of tests, updates are throttled to one every 100 ms.
    return remember(this, testing) {
        // sample emits the latest value at most once per 100 ms period. Tests get the raw flow so
        // that values arrive immediately.
        if (testing) this else this.sample(100.milliseconds)
    }
}

@Composable
fun StateFlow<Float>.collectSampledAsState(): State<Float> {
    // Seeds the state with the current StateFlow value, so the first frame shows real progress
    // rather than waiting for the first sample.
    return this.rememberSampled().collectAsState(this.value)
}
