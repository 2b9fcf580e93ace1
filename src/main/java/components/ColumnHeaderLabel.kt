/*
 * Draws a column header on the theme's surface color, using text that i18n.tr returns for an entry
 * of a file-level string table. The table is built at load time from length-prefixed chunks, and
 * decode processes each chunk with key 110.
 */
package components

import androidx.compose.foundation.background
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.components.ColumnHeader
import org.xnap.commons.i18n.I18n

// String table, decoded once when the file is loaded
private val strings: Array<String?> = run {
    val table = arrayOfNulls<String>(2)
    var count = 0
    val encoded = ""
    val length = encoded.length
    var chunkLength = '\u0014'.code
    var offset = -1
    while (true) {
        offset++
        table[count++] = decode(110, prepare(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        chunkLength = encoded[offset].code
    }
    table
}

@Composable
fun ColumnHeaderLabel(z: Boolean, i18n: I18n) {
    val s = i18n.tr(strings[1])
    ColumnHeader(s, Modifier.background(MaterialTheme.colors.surface))
}

private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    // A chunk of a single character gets an extra XOR with 0x55 before decode applies the
    // positional mask.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x55).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 90
            1 -> 59
            2 -> 122
            3 -> 16
            4 -> 31
            5 -> 123
            else -> 85
        }
        // With key 110 at index 1, the value applied is 110 xor 59 = 85.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
