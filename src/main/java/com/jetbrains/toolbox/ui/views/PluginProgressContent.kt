/*
 * Wraps a Compose linear progress bar in a composable function object, so it can fill any
 * @Composable () -> Unit slot while its progress follows an animation owned elsewhere.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class PluginProgressContent(
    private val animatedProgress: Animatable<Float, AnimationVector1D>,
    private val progressIndicatorModifier: Modifier,
) : (@Composable () -> Unit) {

    @Composable
    override operator fun invoke() {
        // Reading animatedProgress.value here recomposes the bar on each animation frame; the
        // indicator expects progress between 0 and 1.
        LinearProgressIndicator(
            progress = animatedProgress.value,
            modifier = progressIndicatorModifier,
        )
    }
}
