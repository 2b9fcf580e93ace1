/*
 * Turns parsed HTML nodes into Compose UI: headers, paragraphs, list items and images. Tag and
 * attribute names come from a string table that the companion decodes when the class loads, by
 * splitting length-prefixed chunks and XORing each char with a key and a repeating mask. A second
 * decoded table supplies keys for the header padding ratios. Header and Paragraph add top padding
 * scaled from the font size, Li sets a computed bullet beside its nested content, and Img loads
 * bytes in a coroutine and then draws an animated or a still image.
 */
package compose.jewel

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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.LocalExternalResourceLoader
import org.jetbrains.crystal.geometry.unit
import kotlinx.coroutines.launch
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class Elements {

    companion object {

        /**
         * Later code reads this table by fixed index. decodeChunks fills it in order, so its 34
         * slots must hold every chunk from both sources, or the write goes out of bounds.
         */
        private val strings = decodeChunks(
            Array(34) { "" },
            listOf(Triple("", 2, 87), Triple("", 6, 124))
        ) { key, chunk -> decryptStrings(key, toXorChars(chunk)) }

        // Decodes length-prefixed chunks of each source into target; the first chunk length is given,
        // each later one is the char code following the previous chunk.
        private fun decodeChunks(
            target: Array<String>,
            sources: List<Triple<String, Int, Int>>,
            decode: (Int, String) -> String
        ): Array<String> {
            // The counter is shared across sources, so chunks from the second source continue
            // where the first source's chunks stopped.
            var i = 0
            for ((s, firstLength, key) in sources) {
                var length = firstLength
                var begin = -1
                // begin starts at -1, so the first increment lands on index 0. After that, each
                // increment steps past the length char read at the end of the previous pass.
                while (true) {
                    begin++
                    target[i++] = decode(key, s.substring(begin, begin + length))
                    begin += length
                    if (begin >= s.length) {
                        break
                    }
                    length = s[begin].code
                }
            }
            return target
        }

        /**
         * For a one-char chunk, the only char is XORed with 50 before decryptStrings runs.
         */
        private fun toXorChars(s: String) = s.toCharArray().also { chars -> if (chars.size < 2) chars[0] = (chars[0].code xor 50).toChar() }

        /**
         * Each char is XORed with the key XORed with a mask that repeats every 7 positions. The
         * else branch never runs, because j % 7 is always 0..6 for the non-negative indices used
         * here.
         */
        private fun decryptStrings(i: Int, cs: CharArray): String {
            for (j in cs.indices) {
                val m: Int = when (j % 7) {
                    0 -> 67
                    1 -> 95
                    2 -> 88
                    3 -> 29
                    4 -> 32
                    5 -> 56
                    6 -> 50
                    else -> 50
                }
                cs[j] = (cs[j].code xor (i xor m)).toChar()
            }
            // Interning makes equal decoded names share one instance.
            return String(cs).intern()
        }

        /**
         * This works like toXorChars, but with 51 in place of 50.
         */
        private fun toPaddingKeyChars(s: String) = s.toCharArray().also { chars -> if (chars.size < 2) chars[0] = (chars[0].code xor 51).toChar() }

        /**
         * This is the same scheme as decryptStrings, with its own mask table.
         */
        private fun decryptPaddingKey(i: Int, cs: CharArray): String {
            for (j in cs.indices) {
                val m: Int = when (j % 7) {
                    0 -> 121
                    1 -> 79
                    2 -> 7
                    3 -> 18
                    4 -> 10
                    5 -> 116
                    else -> 51
                }
                cs[j] = (cs[j].code xor (i xor m)).toChar()
            }
            return String(cs).intern()
        }

        /**
         * If a decoded key equals another key, the later pair in mapOf wins. The empty key comes
         * last, so it always maps to 0.25.
         */
        private val paddingRatios: Map<String, Float> = decodeChunks(
            Array(6) { "" },
            listOf(Triple("", 2, 101), Triple("", 2, 62))
        ) { key, chunk -> decryptPaddingKey(key, toPaddingKeyChars(chunk)) }.let { keys ->
            mapOf(
                keys[5] to 0.67f,
                keys[2] to 0.83f,
                keys[3] to 1.00f,
                keys[0] to 1.33f,
                keys[4] to 1.67f,
                keys[1] to 2.33f,
                "" to 0.25f
            )
        }

        /**
         * On a dark theme the content color is forced to white. Any level with no entry makes
         * getValue throw. For example, if level 1 maps to 1.33 at fontSize 24, the top padding is
         * 31.92dp.
         */
        @Composable
        fun Header(level: Int, nodes: List<Node>, style: TextStyle) {
            CompositionLocalProvider(
                LocalContentColor provides if (MaterialTheme.colors.isLight) MaterialTheme.colors.onBackground else Color.White
            ) {
                Content(
                    nodes = nodes,
                    style = style,
                    modifier = Modifier.padding(
                        verticalPaddings(style.fontSize.value, paddingRatios.getValue("$level"))
                    )
                )
            }
        }

        @Composable
        fun Paragraph(nodes: List<Node>, style: TextStyle) {
            // Paragraphs use the 0.25 ratio, so 16sp text gets 4dp of top padding.
            Content(nodes, style, Modifier.padding(verticalPaddings(style.fontSize.value, paddingRatios.getValue(""))))
        }

        @Composable
        fun Li(nodes: List<Node>, style: TextStyle) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The bullet is worked out from the first node only, and is drawn as plain text
                // before the item's content.
                Content(listOf(TextNode(computeListBullet(nodes.firstOrNull()))), style, Modifier.padding(end = 1.unit))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Container(this, nodes)
                }
            }
        }

        /**
         * The result is the 1-based position of the node's parent among the matching children of
         * the list. When the parent is not among them, indexOf returns -1 and the text is "0".
         * Both other branches yield an empty string.
         */
        private fun computeListBullet(node: Node?): String {
            val listElement = node?.parentList() ?: return ""

            return when {
                listElement.tagName() == strings[22] -> {
                    val children = listElement.children()
                    val allLi = children.filter { it.tagName() == strings[19] }
                    val index = allLi.indexOf(node?.parent())
                    "${index + 1}"
                }
                listElement.parent().tagName() == strings[15] -> ""
                else -> ""
            }
        }

        /**
         * The walk includes the starting node itself. It returns the nearest Element with either
         * of the two list tags, or null once it passes the root.
         */
        private fun Node.parentList(): Element? {
            var node: Node? = this

            while (true) {
                if (node == null) {
                    return null
                }
                if (node is Element && (node.tagName() == strings[28] || node.tagName() == strings[0])) {
                    return node
                }

                node = node.parent()
            }
        }

        @Composable
        fun Img(node: Node) {
            val resourceLoader = LocalExternalResourceLoader.current
            val src = node.attr(strings[16])
            val data = remember { mutableStateOf(byteArrayOf()) }
            val scope = rememberCoroutineScope()
            // The effect restarts whenever src changes. Writing data.value triggers recomposition,
            // which then renders the image.
            LaunchedEffect(src) {
                scope.launch { data.value = resourceLoader.load(src) }
            }
            // Nothing is drawn until non-empty bytes arrive.
            if (data.value.isEmpty()) return
            val image = Image.makeFromEncoded(data.value)
            if (src.endsWith(strings[10])) {
                val widthAttr = node.attr(strings[31]).toIntOrNull()
                val heightAttr = node.attr(strings[29]).toIntOrNull()
                val aspectRatio = image.width.toFloat() / image.height
                // The width comes from the width attribute, else from the height attribute times
                // the aspect ratio, else from the intrinsic width. It is then capped at 392. For
                // an 800x400 image with no attributes, 800 becomes 392, the height is 196, and
                // both scale factors are 0.49.
                val width = widthAttr ?: heightAttr?.let { (it * aspectRatio).toInt() } ?: image.width
                val maxWidth = 98 * 4
                val width1 = width.coerceAtMost(maxWidth)
                val height = (width1 / aspectRatio)
                GifAnimation(
                    codec = Codec.makeFromData(Data.makeFromBytes(data.value)),
                    width = width1.toFloat() / image.width,
                    height = height / image.height
                )
            } else {
                // The alt-style attribute is passed as the content description.
                androidx.compose.foundation.Image(image.asImageBitmap(), node.attr(strings[26]))
            }
        }

        /**
         * Only top padding is applied; the bottom is always zero.
         */
        fun verticalPaddings(fontSize: Float, ratio: Float): PaddingValues {
            val top = (fontSize * ratio).dp
            return PaddingValues(top = top, bottom = 0.dp)
        }
    }
}
