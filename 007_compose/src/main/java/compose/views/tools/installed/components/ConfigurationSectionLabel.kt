/*
 * Renders a fixed, translated Label as the content of a Compose row. The text comes from I18n,
 * using an entry from a string table that the companion object builds once, when the class loads.
 * The table is built with a chunk walk and per-position XOR that match the other components, but
 * with key 39 and its own mask set.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Label
import org.xnap.commons.i18n.I18n

/**
 * Implementing the row-content function type lets an instance be used directly as a row slot; p1
 * is ignored.
 */
class ConfigurationSectionLabel(
    private val i18n: I18n,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        Label(
            text = i18n.tr(STRINGS[1]),
        )
    }

    private companion object {
        // Encoded string table, split into length-prefixed chunks and decoded on class load
        private val STRINGS: Array<String> = run {
            val packed = ""
            // The table has three slots, so a fourth chunk would overflow it with an
            // ArrayIndexOutOfBoundsException.
            val table = arrayOfNulls<String>(3)
            var count = 0
            var chunkLength = 11
            var index = -1
            while (true) {
                index++
                table[count++] = decode(39, prepare(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= packed.length) {
                    break
                }
                // The next chunk's length is the character code at the current index, and the
                // loop's increment then skips that character.
                chunkLength = packed[index].code
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character chunks are first XORed with 0x1e.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        /**
         * The mask repeats every seven characters; for example, position 2 uses 82, and 39 xor 82
         * = 117 is applied to that character.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 84
                    1 -> 6
                    2 -> 82
                    3 -> 86
                    4 -> 49
                    5 -> 123
                    else -> 30
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // The result is interned, so repeated equal strings share one instance.
            return String(chars).intern()
        }
    }
}
