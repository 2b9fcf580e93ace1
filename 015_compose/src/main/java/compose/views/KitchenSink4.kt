/*
 * Renders a link button whose text is slot 1 of a file-private table. decodeStrings fills that
 * table once when the file is loaded, feeding each chunk of the blob through toXorChars and then
 * decryptString with 52.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.LinkButton

@Composable
internal fun RowScope.KitchenSink4() {
    controlFlowFlags()
    LinkButton(decodedStrings[1], KitchenSink4Action)
}

private val decodedStrings: Array<String> = decodeStrings()

// Splits the encoded blob into length-prefixed chunks and decodes each one.
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(2)
    val blob = ""
    var index = 0
    var chunkLength = 11
    var offset = -1
    while (true) {
        offset++
        result[index++] = decryptString(52, toXorChars(blob.substring(offset, offset + chunkLength)))
        offset += chunkLength
        // Stops once offset passes the last chunk; otherwise the char at offset is read as the
        // next chunk's length and is not decoded.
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
        chars[0] = (chars[0].code xor 3.toChar().code).toChar()
    }
    return chars
}

private fun decryptString(i: Int, chars: CharArray): String {
    for (j in chars.indices) {
        val c = chars[j]
        val key = when (j % 7) {
            0 -> 0x65
            1 -> 0x55
            2 -> 0x74
            3 -> 0x5b
            4 -> 0x39
            5 -> 0x0d
            else -> 0x03
        }
        // key xor i yields one mask per position, and with seven keys the mask repeats every seven
        // chars.
        chars[j] = (c.code xor (key xor i)).toChar()
    }
    return String(chars).intern()
}
