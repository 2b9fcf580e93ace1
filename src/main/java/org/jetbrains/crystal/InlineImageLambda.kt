/*
 * Renders an inline image from its decoded image, its raw bytes and a target size in dp, and picks
 * animated or still drawing by the URL suffix. Callers supply all of these at construction, then
 * invoke it with alt text during composition.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.animations.GifAnimation
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image

/**
 * Inline image content: plays GIFs as animations, otherwise draws the still image.
 */
internal class InlineImageLambda(
        private val url: String,
        private val density: Density,
        private val image: Image,
        private val actualWidth: Dp,
        private val actualHeight: Dp,
        private val data: ByteArray
) {

        @Composable
        operator fun invoke(alt: String) {
                // The check looks only at the URL suffix and is case-sensitive, so a GIF served
                // under another URL or an uppercase extension is drawn as a still image.
                if (url.endsWith(".gif")) {
                        // Scale maps the pixel size of the image to the target size in pixels. For
                        // example, 100 dp at density 2 is 200 px, so an image 100 px wide gets
                        // scaleX 2.
                        val scaleX = with(density) {
                                actualWidth.toPx() / image.width
                        }
                        val scaleY = with(density) {
                                actualHeight.toPx() / image.height
                        }

                        // A new codec is built from the raw bytes each time this branch composes,
                        // and alt is not passed to the animation.
                        GifAnimation(
                                codec = Codec.makeFromData(Data.makeFromBytes(data)),
                                scaleX = scaleX,
                                scaleY = scaleY,
                                modifier = Modifier.size(actualWidth, actualHeight),
                        )
                } else {
                        // The still image gets no size modifier, so actualWidth and actualHeight
                        // take no part in this branch.
                        Image(
                                image.toComposeImageBitmap(),
                                contentDescription = alt
                        )
                }
        }
}
