/*
 * Emits an external Link in a row, taking its URL from slot 0 and its label from slot 2 of a
 * three-slot string table built when the object initializes. The table is filled in order: each
 * chunk is cut from the packed string, passed through prepare, then through decode with seed 34,
 * and the interned text goes into the next slot.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Link

object KitchenSinkComposable10 {
    @Composable
    operator fun RowScope.invoke() {
        val xmlUtilExa = XmlUtilExa()

        Link(strings[2]!!, url = strings[0]!!, external = true)
    }

    // Strings are stored encoded as length-prefixed chunks and decoded once.
    private val strings: Array<String?> = run {
        val result = arrayOfNulls<String>(3)
        var count = 0
        val packed = ""
        val length = packed.length
        // The first chunk's length comes from this constant, and each later length is read from
        // the character just before that chunk.
        var chunkLength = '\u0016'.code
        var index = -1
        while (true) {
            // On the first pass this moves index from -1 to 0; after that it skips the length
            // character, so the substring starts at the chunk's first character.
            index++
            result[count++] = decode(34, prepare(packed.substring(index, index + chunkLength)))
            index += chunkLength
            // The loop stops once index reaches the end of the packed string, so the number of
            // chunks read depends on how the string is laid out.
            if (index >= length) {
                break
            }
            chunkLength = packed[index].code
        }
        result
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // Only a one-character chunk gets this extra XOR before decode.
            chars[0] = (chars[0].code xor 0x7b).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // The key repeats every seven characters: position 8 uses key 62, and with seed 34
            // that character is XORed with 28.
            val key = when (position % 7) {
                0 -> 59
                1 -> 62
                2 -> 83
                3 -> 100
                4 -> 37
                5 -> 79
                else -> 123
            }
            chars[position] = (chars[position].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
