/*
 * Plays a Skottie animation in Compose. A frame-driven effect writes the elapsed seconds into a
 * remembered state, and the Canvas reads that state, so each update seeks the animation to that
 * time and redraws it scaled from the top-left corner.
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
    modifier: Modifier = Modifier
) {

    // Keyed on animation, so passing a new animation restarts playback at 0 seconds.
    val frameTimeInSecondsState = remember(animation) {
        mutableStateOf(0f)
    }

    Canvas(modifier) {
        val previousSize = drawContext.size

        // The save/restore pair keeps the scale from leaking into later drawing on the same
        // canvas.
        drawContext.canvas.save()
        drawContext.transform.scale(scale, scale, Offset.Zero)
        animation.seekFrameTime(frameTimeInSecondsState.value)
            .render(this.drawContext.canvas.nativeCanvas)
        drawContext.canvas.restore()

        // Reassigns the size read before scaling, so the draw scope ends with the size it started
        // with.
        drawContext.size = previousSize
    }

    LaunchedEffect(animation) {

        // MIN_VALUE means no start frame is set yet, so the first frame of each cycle becomes time
        // zero.
        var lastFrameNanos = Long.MIN_VALUE

        do {

            val animationEnded = withFrameNanos { frameTimeNanos ->

                if (lastFrameNanos == Long.MIN_VALUE) {
                    lastFrameNanos = frameTimeNanos
                }

                // Converts nanoseconds since the cycle start to seconds; frames 1_500_000_000 ns
                // apart give 1.5.
                val nextFrameTimeInSeconds =
                    (frameTimeNanos - lastFrameNanos).toFloat() / 1000000000L

                // Once elapsed time reaches the duration, the frame is clamped to the duration and
                // the start is cleared, so the next frame begins a new cycle at 0.
                frameTimeInSecondsState.value = if (nextFrameTimeInSeconds >= animation.duration) {
                    lastFrameNanos = Long.MIN_VALUE

                    animation.duration
                } else {
                    nextFrameTimeInSeconds
                }

                // Stops the effect only when looping is off and the final frame has been set.
                frameTimeInSecondsState.value == animation.duration && !loop
            }

        } while (!animationEnded)

    }

}
