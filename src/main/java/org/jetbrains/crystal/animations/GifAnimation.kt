/*
 * Plays an animated image from a Skia Codec on a Compose Canvas. A GifAnimation object, rebuilt
 * only when the codec changes, is advanced with each frame's timestamp. Every draw renders it onto
 * the native canvas, scaled from the top-left corner.
 */
package org.jetbrains.crystal.animations

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import org.jetbrains.skia.Codec

@Composable
fun GifAnimation(
    codec: Codec,
    scaleX: Float,
    scaleY: Float,
    modifier: Modifier = Modifier,
) {
    val animation = remember(codec) {
        GifAnimation(codec)
    }

    // The loop ends only when the effect leaves composition or the animation changes.
    // withFrameNanos suspends until the next frame and supplies its time in nanoseconds.
    LaunchedEffect(animation) {
        while (true) {
            withFrameNanos { nanos ->
                animation.update(nanos)
            }
        }
    }
    Canvas(modifier = modifier) {
        withTransform({
            scale(scaleX, scaleY, pivot = Offset.Zero)
        }) {
            animation.draw(drawContext.canvas.nativeCanvas)
        }
    }
}
