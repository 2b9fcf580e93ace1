/*
 * Builds a row of demo controls: a select box whose chosen value lives in remembered state, and a
 * dropdown shown under a fixed text label. Item labels come from a string table that an XOR-based
 * decoder fills once when the file loads.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import jewel.Dropdown
import jewel.DropdownItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.geometry.unit

// Encoded string table, decoded once when the file class loads.
private val strings: Array<String> = decodeStrings()

/**
 * Reads length-prefixed segments from one data string, where the first segment is 11 characters
 * and each later one gives its own length in its leading character. Each segment is decoded with
 * the current key, then the pass repeats once over a second string with key 108.
 */
private fun decodeStrings(): Array<String> {
    val table = Array(16) { "" }
    var count = 0
    var data = ""
    var length = data.length
    var chunk = '\u000b'.code
    // Starts at -1 so the increment before each read steps past the length character.
    var pos = -1
    var key = 74
    var secondPart = false
    while (true) {
        pos++
        table[count++] = xorDecode(key, toChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
            // Each following entry is prefixed by its length.
            chunk = data[pos].code
            continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        chunk = '\u000b'.code
        pos = -1
        key = 108
        secondPart = true
    }
    return table
}

private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    // Single-character entries get an extra XOR with 0x40 before the main decoding.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x40).toChar()
    }
    return chars
}

private fun xorDecode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask cycles every seven positions, so the same character decodes differently
        // depending on where it sits.
        val mask = when (index % 7) {
            0 -> 101
            1 -> 86
            2 -> 102
            3 -> 108
            4 -> 81
            5 -> 81
            else -> 64
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

@Composable
internal fun RowScope.KitchenSinkControls5() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.unit),
        verticalAlignment = Alignment.Top,
    ) {
        val values = listOf(
            DropdownItem(text = strings[2], value = strings[4]),
            DropdownItem(text = strings[6], value = ""),
            DropdownItem(text = strings[13], value = ""),
            DropdownItem(text = strings[9], value = ""),
        )
        // remember keeps the selection across recompositions, and it starts from the first item's
        // value.
        var selectedValue by remember { mutableStateOf(values[0].value) }
        jewel.Select(
            items = values,
            value = selectedValue,
            onValueChanged = {
                selectedValue = it
            },
        )

        // The selection callback is empty, so picking an item changes no state.
        jewel.Dropdown(
            items = listOf(
                DropdownItem(text = strings[14], value = ""),
                DropdownItem(text = strings[10], value = ""),
                DropdownItem(text = strings[0], value = ""),
            ),
            onValueChanged = {

            },
            content = {
                Text("Hello World")
            },
        )
    }
}
