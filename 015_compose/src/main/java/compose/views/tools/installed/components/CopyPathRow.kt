/*
 * Renders a button that copies the tool's full path to the clipboard, labelled with a translated
 * text taken from a two-slot table. The companion object fills that table once, when the class is
 * first loaded, by cutting length-prefixed pieces from a source string and unscrambling each one
 * with decodeString.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import org.xnap.commons.i18n.I18n

internal class CopyPathRow(
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val i18n: I18n
) {
    /**
     * As an operator, invoke lets a caller write copyPathRow() inside another composable.
     */
    @Composable operator fun invoke() {
        CopyToClipboardButton(tool.fullPath, i18n.tr(strings[1]))
    }
    private companion object {
        val strings = arrayOfNulls<String>(2)
        /**
         * Each char is XORed with key combined with a mask chosen by i % 7, so the mask pattern
         * repeats every seven characters. The array is changed in place and the result is
         * interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var i = 0
            while (i < length) {
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 63
                    1 -> 35
                    2 -> 67
                    3 -> 109
                    4 -> 120
                    5 -> 33
                    else -> 107
                })).toChar()
                i += 1
            }
            return chars.concatToString().intern()
        }
        /**
         * Only a one-character piece gets this extra XOR before decodeString runs. Longer pieces
         * pass through unchanged.
         */
        private fun String.decodeChars() = this.toCharArray().let {
            if (it.size < 2) {
                it[0] = (it[0].code xor 107).toChar()
            }
            it
        }
        // Each entry of the source is preceded by its length; the first length is given separately.
        init {
            val source = ""
            var count = 0
            // Starting at -1 lets the first index++ land on 0. Later, index++ steps past the
            // length char that sits before each following piece.
            var index = -1
            var length = '!'.code
            while (true) {
                index++
                strings[count++] = decodeString(104, source.substring(index, index + length).decodeChars())
                // Example: with a length of 3, the piece is substring(0, 3) and index becomes 3.
                // If the source goes on, the char at 3 holds the next length and that piece starts
                // at 4.
                index += length
                if (index >= source.length) break
                length = source[index].code
            }
        }
    }
}
