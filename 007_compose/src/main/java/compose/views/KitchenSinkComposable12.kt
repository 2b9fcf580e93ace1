/*
 * Emits a Button with an empty click handler, labelled with slot 1 of a two-slot string table
 * built when the object initializes. Each chunk is cut from the packed string, passed through
 * prepare and then through decode with seed 48, and the interned result fills the next slot in
 * order.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

object KitchenSinkComposable12 {
    @Composable
    operator fun RowScope.invoke() {
        val xmlUtilExa = XmlUtilExa()

        Button(strings[1]!!, onClick = {})
    }

    // Strings are stored encoded as length-prefixed chunks and decoded once.
    private val strings: Array<String?> = run {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        val length = packed.length
        // The first chunk's length comes from this constant, and each later length is the
        // character the loop skips just before that chunk.
        var chunkLength = '\u000b'.code
        var index = -1
        while (true) {
            index++
            result[count++] = decode(48, prepare(packed.substring(index, index + chunkLength)))
            index += chunkLength
            // Reaching the end of the packed string ends the loop, and any slot it did not reach
            // stays null.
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
            // A one-character chunk gets this extra XOR before decode, and longer chunks pass
            // through unchanged.
            chars[0] = (chars[0].code xor 0x5f).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // The key cycles over seven positions: at position 0 the key is 88, and 48 xor 88
            // gives 104 as the value XORed into that character.
            val key = when (position % 7) {
                0 -> 88
                1 -> 59
                2 -> 118
                3 -> 47
                4 -> 35
                5 -> 90
                else -> 95
            }
            chars[position] = (chars[position].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
