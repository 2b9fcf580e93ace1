/*
 * Renders parsed HTML nodes as Compose UI: headings, paragraphs, list items and images. Headings
 * and paragraphs get a top padding scaled from their font size by a per-tag ratio, then pass their
 * nodes to Content. List items place a computed bullet beside a column filled by Container. Images
 * show alt text first, then load their bytes through the external resource loader and redraw as a
 * static bitmap or a scaled GIF animation.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.GifAnimation
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class Elements {
    companion object {
        /**
         * Ratios multiply the font size to give top padding; getValue throws for a missing key, so
         * Header only works for levels 1 through 6.
         */
        private val paddingRatios = mapOf(
            "h1" to 0.67f,
            "h2" to 0.83f,
            "h3" to 1.00f,
            "h4" to 1.33f,
            "h5" to 1.67f,
            "h6" to 2.33f,
            "p" to 0.25f
        )

        @Composable
        fun Header(level: Int, nodes: List<Node>, style: TextStyle) {
            // On a dark theme, headers switch from the palette's primary text color to white.
            val headerColor = if (MaterialTheme.colors.isLight)
                CrystalPalette.General.primaryText.current else
                CrystalPalette.Grays.white100
            WithContentColor(headerColor) {
                val padding = verticalPaddings(style.fontSize.value, paddingRatios.getValue("h$level"))
                Content(nodes, style, Modifier.padding(padding))
            }
        }

        @Composable
        fun Paragraph(nodes: List<Node>, style: TextStyle) {
            val padding = verticalPaddings(style.fontSize.value, paddingRatios.getValue("p"))
            Content(nodes, style, Modifier.padding(padding))
        }

        @Composable
        fun Li(nodes: List<Node>, style: TextStyle) {
            Row(verticalAlignment = Alignment.Top) {
                val bullet = computeListBullet(nodes.firstOrNull())
                Content(listOf(TextNode(bullet)), style, Modifier.padding(start = 0.dp, end = 1.unit))
                Column(horizontalAlignment = Alignment.Start) {
                    Container(nodes)
                }
            }
        }

        /**
         * Expects the first child of an li; its parent is looked up among the ol's li children.
         * For example, a node in the third li of an ol gives index 2 and bullet "3.". A null node
         * or no list gives an empty bullet.
         */
        private fun computeListBullet(node: Node?): String {
            if (node == null) return ""
            val parent = node.parentList() ?: return ""
            return when  {
                parent.tagName() == "ol" -> {
                    val idx = parent.children()
                        .filter { it.tagName() == "li" }
                        .indexOf(node.parent())
                    "${idx + 1}."
                }
                // Unordered lists nested inside an li get a hollow bullet; top-level ones get a
                // filled bullet.
                parent.parent()?.tagName() == "li" -> "◦"
                else -> "•"
            }
        }

        @Composable
        fun Img(node: Node) {
            val resourceLoader = LocalExternalResourceLoader.current
            val appWindowWidth = LocalWindowDescriptor.current.size.width.value.toInt()
            var data by remember { mutableStateOf(byteArrayOf()) }

            // The bytes start empty, so alt text shows until loading finishes.
            if (data.isEmpty()) Text(node.imgAlt)
            else {
                val src = node.attr("src")

                if (src.endsWith(".gif")) {
                    val image = Image.makeFromEncoded(data)
                    val aspectRatio = image.width.toFloat() / image.height
                    val width = node.attr("width").toIntOrNull()
                    val height = node.attr("height").toIntOrNull()
                    // Width comes from the width attribute, else the height attribute times the
                    // aspect ratio, else the image's own width. For a 400x200 GIF with
                    // height="50", the aspect ratio is 2, giving width 100.
                    val intValue = width ?: (height?.times(aspectRatio)?.toInt() ?: image.width)
                    // Capped at the window width minus 64 so the GIF fits. Height follows from the
                    // aspect ratio.
                    val actualWidth = intValue.coerceAtMost(appWindowWidth - 64).dp
                    val actualHeight = (actualWidth.value / aspectRatio).dp

                    with (LocalDensity.current) {
                        // Converts the dp size to pixels relative to the image's pixel size. At
                        // density 2, a 100dp width for a 400px image gives scale 0.5.
                        val scaleX = actualWidth.toPx() / image.width
                        val scaleY = actualHeight.toPx() / image.height
                        GifAnimation(
                            Codec.makeFromData(Data.makeFromBytes(data)),
                            scaleX, scaleY,
                            Modifier.size(actualWidth, actualHeight)
                        )
                    }
                } else
                    androidx.compose.foundation.Image(Image.makeFromEncoded(data).toComposeImageBitmap(), node.attr("alt"))
            }

            // Alt text is shown until the image bytes have been loaded
            LaunchedEffect(Unit) {
                // Runs once when the element enters composition. Assigning data triggers the
                // recomposition that draws the image.
                data = resourceLoader.load(node.attr("src"))
            }
        }

        /**
         * Only the top gets padding. A 24-unit h1 gets 24 × 0.67 = 16.08dp above it and none
         * below.
         */
        internal fun verticalPaddings(fontSize: Float, ratio: Float) = run {
            val padding = (fontSize * ratio).dp
            PaddingValues(top = padding, bottom = 0.dp)
        }
    }
}
