/*
 * Plays a Skia codec's frames on a Compose canvas: one GifAnimation per codec is remembered, a
 * coroutine passes it each frame's timestamp, and the canvas draws it scaled.
 */
package org.jetbrains.crystal.animations

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import org.jetbrains.skia.Codec

@Composable
fun GifAnimation(
    codec: Codec,
    scaleX: Float,
    scaleY: Float,
    modifier: Modifier = Modifier,
) {
    // Keyed on codec, so a new codec builds a new object and restarts the frame loop below.
    val gifAnimation: GifAnimation = remember(codec) { GifAnimation(codec) }

    // Advance the animation on every frame
    LaunchedEffect(gifAnimation) {
        // Runs until the effect is cancelled, when the composable leaves composition or the codec
        // changes.
        while (true) {
            withFrameNanos {
                gifAnimation.update(it)
            }
        }
    }
    Canvas(modifier) {
        // Scaling about Offset.Zero keeps the top-left corner fixed, so scaleX 2 stretches the
        // drawing rightward to double width.
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            gifAnimation.draw(drawContext.canvas.nativeCanvas)
        }
    }
}
