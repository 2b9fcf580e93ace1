/*
 * Shows an inline image in Compose, either as an animation or as a still bitmap. If the url ends
 * with the third entry of a string table, the raw bytes are played through GifAnimation, scaled to
 * the target Dp size; otherwise the Skia image is drawn as a bitmap. The companion builds that
 * table once, when the class loads, by cutting a literal into length-prefixed chunks and
 * XOR-masking each character.
 */
package compose.jewel

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image

internal class SimpleHtmlViewKtContentLoadInlineImageLambda(
    private val url: String,
    private val density: Density,
    private val image: Image,
    private val actualWidth: Dp,
    private val actualHeight: Dp,
    private val data: ByteArray
) {
    companion object {
        // Chunks of the literal are length-prefixed by one char; each chunk is decoded on class load.
        private val decodedStrings: Array<String> = init@ {
            val hexString = ""
            // The table has three slots, and each decoded chunk fills the next one in order.
            val result = Array<String>(3) { "" }
            var resultIndex = 0
            var i = 0
            val length = hexString.length
            // Only the first chunk has a fixed length; each later length is read from the single
            // character just before that chunk.
            var chunkLength = 38
            while (true) {
                val endIndex = i + chunkLength
                val chunk = hexString.substring(i, endIndex)
                val charArray = chunk.toCharArray()
                if (charArray.size < 2) {
                    charArray[0] = (charArray[0].code xor 73).toChar()
                }
                val decoded = String(charArray)
                val decodedWithMask = decoded.decodeWithKey(key = 68)
                result[resultIndex] = decodedWithMask
                resultIndex++
                i += chunkLength
                if (i >= length) {
                    break
                }
                // The prefix character's code is the next chunk's length, and i++ steps past it.
                chunkLength = hexString[i].code
                i++
            }
            return@init result
        }()

        /**
         * Each character is XORed with key xor a mask chosen by index mod 7; with key 68 at index
         * 8, the mask is 16 and the XOR value is 84.
         */
        private fun String.decodeWithKey(key: Int): String {
            val charArray = this.toCharArray()
            for (i in charArray.indices) {
                val char = charArray[i]
                val maskNumber = i % 7
                val mask = when (maskNumber) {
                    0 -> 19
                    1 -> 16
                    2 -> 34
                    3 -> 54
                    4 -> 125
                    5 -> 7
                    else -> 73
                }
                val secretKey = key xor mask
                val result = char.code xor secretKey
                charArray[i] = result.toChar()
            }
            return charArray.concatToString().intern()
        }
    }

    @Composable
    operator fun invoke(contentDescription: String) {
        // The flag is read once; when it is true, the animated branch returns before the still
        // bitmap is drawn.
        val cTemp: Boolean = TooltipKt.controlFlowFlag()
        if (url.endsWith(decodedStrings[2])) {
            // Scale is target pixels over source pixels: 100dp at density 2 over a 100px-wide
            // image gives 2.0.
            val imageWidthScale = with(density) { actualWidth.toPx() } / image.width
            val imageHeightScale = with(density) { actualHeight.toPx() } / image.height
            GifAnimation(
                Codec.makeFromData(Data.makeFromBytes(data)), imageWidthScale,
                imageHeightScale, Modifier.size(
                    actualWidth,
                    actualHeight
                )
            )
            if (cTemp) {
                return
            }
        }
        androidx.compose.foundation.Image(image.toComposeImageBitmap(), contentDescription)
        if (cTemp) {
            return
        }
    }
}
