/*
 * Turns jsoup nodes from a parsed document into Compose UI. Headings and paragraphs become Content
 * with top padding proportional to their font size. List items become a Row pairing a computed
 * marker with a Container of their children. Images are fetched asynchronously through the ambient
 * external resource loader and drawn either as a still bitmap or as a scaled animation. Tag names,
 * attribute names and padding keys are compared against lists that appendDeciphered fills when the
 * companion object is initialised.
 */
package compose.jewel

import androidx.compose.foundation.Image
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
import org.jetbrains.crystal.LocalExternalResourceLoader
import org.jetbrains.crystal.geometry.unit
import kotlinx.coroutines.launch
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class Elements {
    companion object {
        /**
         * Content colour is the theme's onBackground on light themes and white on dark ones. The
         * padding ratio is looked up by the level's decimal text, and getValue throws if no key
         * matches that level.
         */
        @Composable
        fun Header(level: Int, nodes: List<Node>, style: TextStyle) = CompositionLocalProvider(
            LocalContentColor provides if (MaterialTheme.colors.isLight)
                MaterialTheme.colors.onBackground
            else
                Color.White
        ) {
            Content(
                nodes = nodes,
                style = style,
                modifier = Modifier.padding(
                    verticalPaddings(style.fontSize.value, paddingRatios.getValue("$level"))
                )
            )
        }

        /**
         * Paragraphs use the ratio stored under the empty key, 0.25, so a 16sp style gets 4dp of
         * top padding and none below.
         */
        @Composable
        fun Paragraph(nodes: List<Node>, style: TextStyle) = Content(
            nodes = nodes,
            style = style,
            modifier = Modifier.padding(
                verticalPaddings(style.fontSize.value, paddingRatios.getValue(""))
            )
        )

        @Composable
        fun Li(nodes: List<Node>, style: TextStyle) = Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The marker is rendered as a new text node built from the first child, and sits one
            // unit away from the column holding every node of the item.
            Content(
                nodes = listOf(TextNode(computeListBullet(nodes.firstOrNull()))),
                style = style,
                modifier = Modifier.padding(end = 1.unit)
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Container(nodes)
            }
        }

        /**
         * Returns the marker text for a list item, or nothing when there is no node or no
         * enclosing list.
         */
        private fun computeListBullet(node: Node?): String {
            node ?: return ""
            return when (val parentList = parentList(node)) {
                null -> ""
                else -> when (parentList.tagName()) {
                    strings[5] -> {
                        // Only siblings with the item tag are counted, so the number reflects item
                        // position rather than child position. If the node's parent is the third
                        // such sibling the result is "3."; a parent that is not among them gives
                        // indexOf -1 and so "0.".
                        val index = parentList.children().filter {
                            it.tagName() == strings[15]
                        }.indexOf(node.parent())

                        "${index + 1}."
                    }
                    else -> when (parentList.parent().tagName()) {
                        // Both remaining branches yield empty text, so any other list kind gets no
                        // visible marker whatever its parent is.
                        strings[7] -> ""
                        else -> ""
                    }
                }
            }
        }

        /**
         * Climbs parent links, including past non-element nodes, until an element with either list
         * tag is reached or the root is passed.
         */
        private tailrec fun parentList(node: Node?): Element? {
            if (node == null) {
                return null
            }
            return when (node) {
                is Element ->
                    when (node.tagName()) {
                        strings[18], strings[4] -> node
                        else -> parentList(node.parent())
                    }
                else -> parentList(node.parent())
            }
        }

        @Composable
        fun Img(node: Node) {
            val externalResourceLoader = LocalExternalResourceLoader.current
            val src = node.attr(strings[10])
            // An empty array serves as the not-loaded state. It is remembered without a key, so
            // after src changes the old bytes stay shown until the new load finishes.
            val resource = remember { mutableStateOf(ByteArray(0)) }
            val scope = rememberCoroutineScope()
            // The effect restarts whenever src changes, and each run starts a load in the
            // composition's coroutine scope.
            LaunchedEffect(src) {
                scope.launch {
                    resource.value = externalResourceLoader.load(src)
                }
            }
            if (resource.value.isEmpty()) return
            val skiaImage = org.jetbrains.skia.Image.makeFromEncoded(resource.value)
            // Sources with this ending are played as an animation that is sized from attributes,
            // not drawn as a still bitmap.
            if (src.endsWith(strings[34])) {
                val dataScale = node.attr(strings[11]).toIntOrNull()
                val maxWidth = node.attr(strings[31]).toIntOrNull()
                val aspectRatio = skiaImage.width.toFloat() / skiaImage.height
                // Width comes from the scale attribute, else the max-width attribute times the
                // aspect ratio, else the decoded width.
                val scaledWidth = dataScale ?: maxWidth?.let { (it * aspectRatio).toInt() } ?: skiaImage.width
                // For an 800x400 image with neither attribute, the width 800 is capped to 392 and
                // the height becomes 196, giving scaleX and scaleY of 0.49.
                scaledWidth.coerceAtMost(392).apply {
                    // The animation takes scale factors relative to the decoded image size
                    val scaledHeight = this / aspectRatio
                    val scaleX = toFloat() / skiaImage.width
                    val scaleY = scaledHeight / skiaImage.height
                    GifAnimation(
                        Codec.makeFromData(Data.makeFromBytes(resource.value)),
                        scaleX,
                        scaleY
                    )
                }
            } else {
                // Other images are drawn at their decoded size, with the description taken from a
                // node attribute.
                Image(
                    bitmap = skiaImage.toComposeImageBitmap(),
                    contentDescription = node.attr(strings[35])
                )
            }
        }

        // Lookup strings are kept XOR-enciphered in length-prefixed runs and decoded when the class is initialised
        private val strings: List<String> = mutableListOf<String>().apply {
            appendDeciphered("", 19, 15, 0x28, intArrayOf(38, 89, 17, 65, 71, 127, 40))
            appendDeciphered("", 4, 43, 0x28, intArrayOf(38, 89, 17, 65, 71, 127, 40))
        }

        private val paddingKeys: List<String> = mutableListOf<String>().apply {
            appendDeciphered("", 2, 18, 0x59, intArrayOf(80, 51, 41, 107, 88, 77, 89))
            appendDeciphered("", 2, 47, 0x59, intArrayOf(80, 51, 41, 107, 88, 77, 89))
        }

        /**
         * Maps six deciphered keys to heading ratios, plus the empty key for paragraphs.
         */
        private val paddingRatios = mapOf(
            paddingKeys[3] to 0.67f, paddingKeys[0] to 0.83f, paddingKeys[1] to 1f, paddingKeys[5] to 1.33f,
            paddingKeys[2] to 1.67f, paddingKeys[4] to 2.33f, "" to 0.25f
        )

        /**
         * A 24sp font with ratio 1.33 yields about 31.92dp of top padding; the bottom is always
         * zero.
         */
        fun verticalPaddings(fontSize: Float, ratio: Float) = PaddingValues(
            top = (fontSize * ratio).dp,
            bottom = 0.dp
        )

        /**
         * Decodes each run of source into one string and appends it to the receiver in order.
         */
        private fun MutableList<String>.appendDeciphered(
            source: String,
            firstLength: Int,
            key: Int,
            mask: Int,
            table: IntArray
        ) {
            var length = firstLength
            var index = -1
            while (true) {
                // The increment skips the length character that ended the previous run; on the
                // first pass it moves index from -1 to 0.
                index++
                val chars = source.substring(index, index + length).toCharArray()
                // Single-character runs get an extra XOR with mask before the common step.
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor mask).toChar()
                }
                for (i in chars.indices) {
                    // Each character is XORed with key combined with a table entry that cycles
                    // every seven positions.
                    chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
                }
                add(String(chars).intern())
                index += length
                // Decoding stops once index reaches the end of source; otherwise the character at
                // index gives the next run's length.
                if (index >= source.length) {
                    return
                }
                // The character after each run holds the length of the next one
                length = source[index].code
            }
        }
    }
}
