/*
 * Plays a Skottie animation on a Compose canvas: a frame-clock coroutine stores the seconds
 * elapsed since the current run began, and the canvas seeks to that time and renders it, scaled
 * from the top-left corner. At the duration, a looping animation restarts on the next frame;
 * otherwise it holds the last frame and the coroutine stops.
 */
package org.jetbrains.crystal.animations

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import org.jetbrains.skia.skottie.Animation

@Composable
fun SkottieAnimation(
    animation: Animation,
    loop: Boolean = true,
    scale: Float = 1f,
    modifier: Modifier = Modifier,
) {
    // Keyed on animation, so a new animation starts again from zero seconds.
    val frameTimeInSeconds = remember(animation) { mutableStateOf(0f) }
    Canvas(modifier) {
        val previousSize = drawContext.size
        drawContext.canvas.save()
        drawContext.transform.scale(scale,scale, Offset.Zero)
        animation.seekFrameTime(frameTimeInSeconds.value).render(drawContext.canvas.nativeCanvas)
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }

    LaunchedEffect(animation) {
        // MIN_VALUE marks that no run has started, so the next frame becomes time zero.
        var lastFrameNanos = Long.MIN_VALUE
        while (true) {
            val animationEnded = withFrameNanos { frameNanos ->
                if (lastFrameNanos == Long.MIN_VALUE) {
                    lastFrameNanos = frameNanos
                }

                // For example, 1_500_000_000 ns after the start gives 1.5 seconds.
                val nextFrameTimeInSeconds = (frameNanos - lastFrameNanos).toFloat() / 1_000_000_000

                frameTimeInSeconds.value = if (nextFrameTimeInSeconds >= animation.duration) {
                    // Clamps to the duration and clears the start, so a looping run restarts at
                    // zero.
                    lastFrameNanos = Long.MIN_VALUE
                    animation.duration
                } else nextFrameTimeInSeconds

                // Do not restart animation at the last frame
                frameTimeInSeconds.value == animation.duration && !loop
            }
            if (animationEnded) break
        }
    }
}
