/*
 * Renders a text input whose contents live in remembered Compose state, and passes it two entries
 * from a string table that is built once when the file loads. Each edit from the input goes back
 * through a callback into that state.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Input

// String table, stored encrypted and decoded once when the file is loaded
private val decodedStrings: Array<String> = decodeStringTable()

@Composable
internal fun RowScope.KitchenSinkControls7() {
    val state = remember { mutableStateOf("") }
    var value by state
    val modifier = Modifier
    // Writing the state triggers recomposition, so Input receives the new text on the next pass.
    val handle = { newValue: String -> value = newValue }

    // The last argument is true only while the text is empty.
    Input(
        value,
        modifier, handle,
        null,
        false,
        false,
        decodedStrings[4],
        decodedStrings[0],
        value.length == 0,
    )
}

// Reads length-prefixed segments from two encrypted blobs, each blob with its own key
private fun decodeStringTable(): Array<String> {
    // Index advances once per segment, so both blobs together must yield exactly five segments.
    val table = Array(5) { "" }
    var index = 0
    var blob = ""
    var blobLength = blob.length
    var segmentLength = 13
    var position = -1
    var key = 68
    var lastBlob = false
    while (true) {
        position++
        table[index++] = decodeString(key, prepareChars(blob.substring(position, position + segmentLength)))
        position += segmentLength
        if (position < blobLength) {
            // The character after a segment holds the next segment's length as its code.
            segmentLength = blob[position].code
            continue
        }
        // When the first blob runs out, the loop loads the second blob with its own length and
        // key; the second run-out returns.
        if (lastBlob) {
            return table
        }
        blob = ""
        blobLength = blob.length
        segmentLength = 33
        position = -1
        key = 36
        lastBlob = true
    }
}

private fun prepareChars(input: String): CharArray {
    val chars = input.toCharArray()
    // A one-character segment gets an extra xor with 0x68.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x68).toChar()
    }
    return chars
}

private fun decodeString(salt: Int, chars: CharArray): String {
    var i = 0
    val keyBase = salt
    val len = chars.size
    while (i < len) {
        val k = chars[i].code
        // The key cycles every seven characters; for example, index 8 uses 106 xor salt.
        val keyByte = when (i % 7) {
            0 -> 96
            1 -> 106
            2 -> 14
            3 -> 50
            4 -> 56
            5 -> 94
            else -> 104
        }
        chars[i] = (k xor (keyBase xor keyByte)).toChar()
        i++
    }
    return String(chars).intern()
}
