/*
 * Supplies a Compose row body that shows HTML text in the secondary text color, built from strings
 * the companion decodes once. decodeBlob cuts each blob into chunks whose lengths follow each
 * chunk, prepareChunk adjusts one-character chunks, and decodeString XORs characters with a
 * cycling seven-entry table mixed with each blob's key. The results are appended to decodedStrings
 * in blob order.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.crystal.SimpleHtmlView
import org.xnap.commons.i18n.I18n
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR

class RowContentLambda(private val i18n: I18n) :
    @Composable
    RowScope.() -> Unit {

    private companion object InnerStrings {

        val decodeString: (key:Int, encoded: CharArray) -> String = {
                    key:Int, encoded: CharArray ->
            for (i in encoded.indices){
                // Index i uses table entry i % 7 XORed with key, so index 9 uses entry 2, and the
                // passed array is overwritten.
                encoded[i] = (encoded[i].code xor (
                        (intArrayOf(0x32, 0x13, 0x6d, 0x19, 0x5b, 0x37, 0x1b)[i % 7] xor key))
                        ).toChar()

            }
            String(encoded).intern()
        }

        // A chunk of a single character gets an extra mask on that character.
        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            return chars
        }

        // The blob holds chunks back to back; after each chunk one character gives the next chunk's length.
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var position = -1
            var chunkLength = firstLength
            while (true) {
                position++
                out += decodeString(key, prepareChunk(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= blob.length) {
                    break
                }
                chunkLength = blob[position].code
            }
        }

        /**
         * The second blob's strings are appended after the first blob's, so their indexes continue
         * from the first blob's count.
         */
        val decodedStrings: Array<String> = ArrayList<String>().also {
            decodeBlob("", 6, 100, it)
            decodeBlob("", 11, 44, it)
        }.toTypedArray()

    }

    @Composable
    override fun invoke(scope: RowScope) {
        // Content inside this block that reads LocalContentColor gets the current value of
        // SECONDARY_TEXT_COLOR.
        CompositionLocalProvider(LocalContentColor provides SECONDARY_TEXT_COLOR.current) {
            // Entries 1 and 2 go through i18n.tr, while entries 0, 4 and 3 are inserted unchanged
            // around them, in that order.
            SimpleHtmlView(
                "${decodedStrings[0]}${i18n.tr(decodedStrings[1])}${decodedStrings[4]}${
                    i18n.tr(decodedStrings[2])
                }${decodedStrings[3]}"
            )
        }
    }
}
