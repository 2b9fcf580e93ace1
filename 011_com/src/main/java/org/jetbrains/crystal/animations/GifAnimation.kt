/*
 * Plays a Skia codec's animation in a Compose canvas: a coroutine loop advances it with each
 * frame's timestamp, and the canvas draws it scaled from the top-left corner.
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
fun GifAnimation(codec: Codec, scaleX: Float, scaleY: Float, modifier: Modifier = Modifier) {
    // Keyed on codec, so only a new codec rebuilds the animation; recompositions with new scales
    // keep it.
    val animation = remember(codec) { GifAnimation(codec) }
    LaunchedEffect(animation) {
        while (true) {
            // Call update every time the screen is refreshed, and pass a timestamp in nanoseconds
            withFrameNanos { nanos -> animation.update(nanos) }
        }
    }
    Canvas(modifier) {
        // Pivoting at Offset.Zero means scaleX 2 stretches rightward from the left edge.
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            animation.draw(drawContext.canvas.nativeCanvas)
        }
    }
}
