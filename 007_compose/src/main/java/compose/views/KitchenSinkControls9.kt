/*
 * Renders a horizontal row with a Select bound to remembered state and a Dropdown, labelled from a
 * string table built once when the object initializes. The table is filled by walking
 * length-prefixed segments, each passed through unmask and then decode.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import jewel.Dropdown
import jewel.DropdownItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.geometry.unit

object KitchenSinkControls9 {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Row(Modifier,
            Arrangement.spacedBy(2.unit)
        ) {
            val dropdownItem9 = listOf(
                DropdownItem(
                    encodedStrings[15],
                    encodedStrings[3]
                ),
                DropdownItem(encodedStrings[10], ""),
                DropdownItem(encodedStrings[5], ""),
                DropdownItem(encodedStrings[9], "")
            )
            // The state starts at the first item's value and survives recomposition; the Select's
            // callback writes each new choice back, which recomposes the row.
            val mutableState = remember {
                mutableStateOf(dropdownItem9[0].value)
            }

            Select(dropdownItem9,
                mutableState.value, {
                    mutableState.value = it
                }
            )
            Dropdown(
                listOf(
                    DropdownItem(encodedStrings[2], ""),
                    DropdownItem(encodedStrings[14], ""),
                    DropdownItem(encodedStrings[8], "")
                ),
                {}
            ) {
            }
        }
    }

    // Decoded from two length-prefixed segment tables, the first with key 102, the second with key 58.
    private val encodedStrings: Array<String> =
        Array(16) { "" }.also { strings ->
            var currentIndex = 0
            var data = ""
            var dataLength = data.length
            // The first segment's length is fixed; each later length is read from the character
            // just after the previous segment.
            var length = 33
            var position = -1
            var key = 102
            var secondTable = false
            while (true) {
                // Steps past the length character, or from -1 to 0 at the start of a table.
                position++
                strings[currentIndex++] = decode(key, unmask(data.substring(position, position + length)))
                position += length
                if (position < dataLength) {
                    length = data[position].code
                    continue
                }
                // When the first table is exhausted, the cursor state resets for the second table;
                // the loop stops after that one ends too.
                if (secondTable) break
                data = ""
                dataLength = data.length
                length = 11
                position = -1
                key = 58
                secondTable = true
            }
        }

    private fun unmask(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            // Only single-character segments get this extra XOR.
            cs[0] = (cs[0].code xor 0x3b).toChar()
        }
        return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
        for (i in cs.indices) {
            // The mask repeats every seven characters, e.g. index 8 gives 8 % 7 = 1, so mask 93,
            // then XOR with the table key.
            val mask = when (i % 7) {
                0 -> 72
                1 -> 93
                2 -> 124
                3 -> 127
                4 -> 31
                5 -> 67
                else -> 59
            }
            cs[i] = (cs[i].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
