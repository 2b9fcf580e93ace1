/*
 * Renders a link button that is not inactivated, using slot 0 of a string table built once at
 * load. Chunks of the blob are decoded in turn by toXorChars and decryptString with 98.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.LinkButton

@Composable
internal fun RowScope.KitchenSink5() {
    controlFlowFlags()
    LinkButton(decodedStrings[0], KitchenSink5Action, isInactivated = false)
}

private val decodedStrings: Array<String> = decodeStrings()

// Splits the encoded blob into length-prefixed chunks and decodes each one.
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(2)
    val blob = ""
    var index = 0
    // Only the first chunk's length is fixed here; each later length is the code of the char just
    // after the previous chunk.
    var chunkLength = 20
    var offset = -1
    while (true) {
        offset++
        result[index++] = decryptString(98, toXorChars(blob.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= blob.length) {
            break
        }
        chunkLength = blob[offset].code
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 23.toChar().code).toChar()
    }
    return chars
}

private fun decryptString(i: Int, chars: CharArray): String {
    for (j in chars.indices) {
        val c = chars[j]
        val key = when (j % 7) {
            0 -> '\u0015'
            1 -> '\r'
            2 -> '\"'
            3 -> '['
            4 -> '\u001b'
            5 -> '7'
            else -> '\u0017'
        }
        chars[j] = (c.code xor (i xor key.code)).toChar()
    }
    return String(chars).intern()
}
