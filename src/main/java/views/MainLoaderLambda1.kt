/*
 * Shows a loading indicator whose text is the translation of the second entry in a key table. The
 * table is decoded once for the companion by splitting packed text into length-prefixed chunks and
 * XOR-masking each character with key 35.
 */
package views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import compose.components.Loader

import org.xnap.commons.i18n.I18n

internal class MainLoaderLambda1(private val i18n: I18n) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // i18n.tr translates the decoded key, so the key text has to match an entry in the message
        // catalog.
        Loader(i18n.tr(messageKeys[1]))
    }

    companion object {
        // Packed chunks: every chunk after the first is preceded by its length
        @Suppress("UNCHECKED_CAST")
        private val messageKeys: Array<String> = run {
            val keys = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            // The first chunk is 32 characters long, since ' ' has code 32.
            var chunkLength = ' '.code
            var offset = 0
            while (true) {
                // Every chunk uses the same key, 35. Combined with the position mask, this gives
                // the XOR value for each character.
                keys[count++] = xorDecode(35, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // The loop ends at the end of the packed text. At most 3 chunks fit in the array.
                if (offset >= packed.length) {
                    break
                }
                chunkLength = packed[offset].code
                offset++
            }
            keys as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character chunk is also XORed with 0x4a before position masking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask depends only on index % 7. For example, index 9 uses 38, the mask for
                // index 2.
                val mask = when (index % 7) {
                    0 -> 81
                    1 -> 90
                    2 -> 38
                    3 -> 30
                    4 -> 60
                    5 -> 104
                    else -> 74
                }
                // Applying the same XOR twice restores the character, so this one step both
                // encodes and decodes.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded keys share a single pooled String.
            return String(chars).intern()
        }
    }
}
