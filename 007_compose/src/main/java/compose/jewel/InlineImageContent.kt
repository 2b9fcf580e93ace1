/*
 * Draws an inline image with its alt text: a URL ending in the first decoded string sends the raw
 * bytes through a Skia Codec into GifAnimation, scaled to the requested Dp size, while any other
 * URL draws the Skia image as a plain bitmap.
 */
package compose.jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image

private class InlineImageContent(
    private val url: String,
    private val density: Density,
    private val image: Image,
    private val actualWidth: Dp,
    private val actualHeight: Dp,
    private val data: ByteArray,
) : (String) -> Unit {
    @Composable
    override fun invoke(alt: String) {
        if (url.endsWith(strings[0])) {
            with(density) {
                // Each scale is target pixels over source pixels; for example, 100.dp at density 2
                // is 200px, and over a 50px-wide image that gives 4.
                val widthScale = actualWidth.toPx() / image.width
                val heightScale = actualHeight.toPx() / image.height
                GifAnimation(
                    codec = Codec.makeFromData(Data.makeFromBytes(data)),
                    widthScale = widthScale,
                    heightScale = heightScale,
                    modifier = Modifier.size(actualWidth, actualHeight)
                )
            }
        } else Image(
            bitmap = image.asImageBitmap(),
            contentDescription = alt
        )
    }

    companion object {
        private val KEY_TABLE = intArrayOf(75, 84, 85, 33, 80, 57, 22)

        private val strings: Array<String> = decode("\u0004$?", "w\u0004")

        // Decodes the obfuscated string constants, one per chunk.
        private fun decode(vararg chunks: String): Array<String> = Array(chunks.size) { index ->
            val chars = chunks[index].toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            for (i in chars.indices) {
                // Each char is xored with 94 xor a key entry, and the key wraps around every seven
                // positions.
                chars[i] = (chars[i].code xor (94 xor KEY_TABLE[i % 7])).toChar()
            }
            String(chars).intern()
        }
    }
}
