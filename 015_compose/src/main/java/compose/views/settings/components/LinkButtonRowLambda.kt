/*
 * Supplies a Compose row body holding one link button that toggles the shared fullTextShown flag.
 * The companion builds its strings once: decodeBlob splits each blob into chunks, prepareChunk
 * adjusts one-character chunks, and decodeString XORs each character with a cycling table and a
 * per-blob key. invoke translates entry 1 of the result for the label.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.jetbrains.crystal.LinkButton
import org.xnap.commons.i18n.I18n

class LinkButtonRowLambda(private val i18n:I18n,private val fullTextShown: MutableState<Boolean>):
        @Composable
        RowScope.() -> Unit {

    private companion object {

        /**
         * Index i uses table entry i % 7 XORed with key, so index 8 uses entry 1, and the passed
         * array is overwritten in place.
         */
        val decodeString: (key:Int, encoded: CharArray) -> String =
            { key:Int, encoded: CharArray ->
            for (i in encoded.indices){
                encoded[i] = (encoded[i].code xor (
                        (intArrayOf(0x20, 0x9, 0x6b, 0x61, 0x3f, 0x1c, 0x8)[i % 7] xor key))
                        ).toChar()

            }
            String(encoded).intern()
        }

        // A chunk of a single character gets an extra mask on that character.
        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 8).toChar()
            }
            return chars
        }

        // The blob holds chunks back to back; after each chunk one character gives the next chunk's length.
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            // Starting at -1 lets the loop-top increment land on 0 first and later step past each
            // length character; with firstLength 3, the first chunk is 0..3, the next length sits
            // at 3 and the next chunk starts at 4.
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

        val decodedStrings: Array<String> = ArrayList<String>().also {
            decodeBlob("", 22, 74, it)
            decodeBlob("", 20, 112, it)
        }.toTypedArray()

    }

    @Composable
    override fun invoke(scope: RowScope) {
        // Keying remember on fullTextShown keeps one action across recompositions and replaces it
        // only when a different state object arrives.
        LinkButton(i18n.tr(decodedStrings[1]), remember(fullTextShown) { ToggleFullTextAction(fullTextShown) })
    }
}
