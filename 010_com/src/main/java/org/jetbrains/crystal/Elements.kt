/*
 * Turns parsed HTML nodes (headers, paragraphs, list items and images) into Compose UI. Header
 * picks a content color from the theme and hands off to HeaderContent, while Paragraph adds top
 * padding sized from the font. Li draws a marker, found by walking up to the enclosing list,
 * beside the item's nodes in a column. Img keeps the image bytes in remembered state that the
 * launched effect is given, and draws nothing until that state is non-empty. GIFs go to
 * GifAnimation scaled to fit the window; other images are drawn as a bitmap.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.GifAnimation
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class Elements {
    companion object {
        /**
         * Each ratio is multiplied by the font size to give top padding. Only "p" is read here,
         * and getValue throws for a missing key.
         */
        internal val paddingRatios = mapOf(
            "h1" to 0.67f,
            "h2" to 0.83f,
            "h3" to 1f,
            "h4" to 1.33f,
            "h5" to 1.67f,
            "h6" to 2.33f,
            "p" to .25f
        )

        @Composable
        fun Header(level: Int, nodes: List<Node>, style: TextStyle) {
            CompositionLocalProvider(
                LocalContentColor provides if (MaterialTheme.colors.isLight) {
                    MaterialTheme.colors.onBackground
                } else {
                    Color.White
                }
            ) {
                HeaderContent(style, level, nodes)
            }
        }

        @Composable
        fun Paragraph(nodes: List<Node>, style: TextStyle) {
            // fontSize.value is the bare number, so a 16 size gives 16 × 0.25 = 4 dp of top
            // padding.
            val padding = verticalPaddings(style.fontSize.value, paddingRatios.getValue("p"))
            Content(nodes, style, Modifier.padding(padding))
        }

        @Composable
        fun Li(nodes: List<Node>, style: TextStyle) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The marker is wrapped in a TextNode so the same Content renderer draws it. The
                // end padding keeps it apart from the item body.
                Content(
                    listOf(TextNode(computeListBullet(nodes.firstOrNull()))),
                    style,
                    Modifier.padding(end = 1.unit)
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Container(nodes = nodes)
                }
            }
        }


        /**
         * Returns "" when there is no node or no enclosing list. For "ol" the number is the index
         * of root's parent among the list's li children plus one, so a parent that is the third li
         * gives "3.". A parent not in that list gives indexOf -1, which yields "0.".
         */
        private fun computeListBullet(root: Node?): String {
            root ?: return ""

            val parentList = parentList(root) ?: return ""
            return if (parentList.tagName() == "ol") {
                val allItems = parentList.children().filter { it.tagName() == "li" }
                "${allItems.indexOf(root.parent()) + 1}."
            } else {
                // A "ul" whose parent is an li gets the hollow bullet. Deeper nesting is not told
                // apart.
                if (parentList.parent()?.tagName() == "li") {
                    "◦" // Nested level bullet
                } else {
                    "•"
                }
            }
        }

        /**
         * The walk starts at root itself, so a list node returns itself. It returns the nearest
         * ol/ul ancestor, or null once parents run out.
         */
        private fun parentList(root: Node?): Element? {
            var iterator = root
            while (iterator != null) {
                if (iterator is Element && (iterator.tagName() == "ol" || iterator.tagName() == "ul")) {
                    return iterator
                }
                iterator = iterator.parent()
            }
            return null
        }

        @Composable
        fun Img(node: Node) {
            val resourceLoader: ExternalResourceLoader = LocalExternalResourceLoader.current
            val appWindowWidth = LocalApplicationWindow.current.size.width.toInt()

            val src = node.attr("src")
            // An empty array means "not loaded yet", and the early return below draws nothing
            // until the state holds bytes.
            val data = remember { mutableStateOf(byteArrayOf()) }
            val scope = rememberCoroutineScope()

            // Keyed on src, so a new src relaunches the load.
            LaunchedEffect(src) {
                ImgEffect(scope, data, resourceLoader, src)
            }
            if (data.value.isEmpty()) return
            val image = Image.makeFromEncoded(data.value)

            // A GIF is detected only by the ".gif" suffix of src.
            if (src.endsWith(".gif")) {
                val width = node.attr("width").toIntOrNull()
                val height = node.attr("height").toIntOrNull()
                val aspectRatio = image.width.toFloat() / image.height
                // The width attribute wins, then height × aspect, then the intrinsic width, capped
                // at window width − 48. A 400×200 image with height="100" gets 200 wide and 100
                // high, so both scales are 0.5. Non-numeric attributes become null.
                val desiredWidth = when {
                    width != null -> width
                    height != null -> (height * aspectRatio).toInt()
                    else -> image.width
                }.coerceAtMost(appWindowWidth - 48)
                val desiredHeight = desiredWidth / aspectRatio
                GifAnimation(
                    Codec.makeFromData(Data.makeFromBytes(data.value)),
                    desiredWidth / image.width.toFloat(),
                    desiredHeight / image.height
                )
            } else {
                androidx.compose.foundation.Image(
                    bitmap = image.toComposeImageBitmap(),
                    contentDescription = node.attr("alt")
                )
            }
        }


        /**
         * Only top padding is set; the start, end and bottom paddings are zero.
         */
        internal fun verticalPaddings(fontSize: Float, ratio: Float) =
            PaddingValues(0.dp, (fontSize * ratio).dp, 0.dp, 0.dp)

    }
}
