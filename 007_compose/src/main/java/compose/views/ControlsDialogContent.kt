/*
 * Renders a bordered, centred column of text and, while the shared boolean state is true, a dialog
 * whose two callbacks both set that state back to false. The state is supplied from outside, so
 * another holder opens the dialog and this content closes it. All shown text comes from a string
 * table decoded once in the companion object, by XORing each chunk with its segment key and a
 * repeating seven-value mask.
 */
package compose.views

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR

class ControlsDialogContent(private val dialogVisibleState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(values: PaddingValues) {
        Column(
            Modifier
                .fillMaxWidth()
                .height(240.dp)
                .border(1.dp, SECONDARY_TEXT_COLOR.current, MaterialTheme.shapes.medium),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(strings[5])
            if (dialogVisibleState.value) {
                // Keying remember on the state object keeps the same lambda across recompositions
                // until a different state instance is passed in.
                val control = remember(dialogVisibleState) { { dialogVisibleState.value = false } }
                val control2 = remember(dialogVisibleState) { { dialogVisibleState.value = false } }
                Dialog(strings[9], strings[3], control, Modifier, strings[7], strings[1], control2)
            }
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The table is stored as two encoded segments; each segment is a run of chunks where
        // every chunk after the first is preceded by a character holding its length.
        private fun decodeStrings(): Array<String> {
            // Thirteen slots are filled in order across both segments, and the cast below expects
            // every slot to have been written.
            val result = arrayOfNulls<String>(13)
            var count = 0
            val segments = listOf(Triple("", 27, 4), Triple("", 28, 73))
            for ((data, firstLength, key) in segments) {
                var chunkLength = firstLength
                var index = 0
                while (true) {
                    result[count++] = decodeString(key, stringToChars(data.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= data.length) {
                        break
                    }
                    // The character after a chunk gives the next chunk's length by its code, so a
                    // character with code 12 means the next 12 characters form one string.
                    chunkLength = data[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun stringToChars(str: String): CharArray {
            val charArray: CharArray = str.toCharArray()
            // Single-character chunks get an extra XOR with 107 before the shared per-position
            // decoding.
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].toInt() xor 107).toChar()
            }
            return charArray
        }

        private fun decodeString(i: Int, charArray: CharArray): String {
            val length: Int = charArray.size
            for (i2 in 0 until length) {
                // Each character is XORed with the key and the mask entry for i2 % 7, so position
                // 8 uses the entry for 1.
                charArray[i2] =
                    (charArray[i2].toInt() xor i xor mapOf(0 to 88, 1 to 111, 2 to 20, 3 to 93, 4 to 15, 5 to 111, 6 to 107)[i2 % 7]!!.toInt()).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(charArray).intern()
        }
    }
}
