/*
 * A String-to-Unit function that writes each value it receives into the MutableState given at
 * construction, so a Compose callback can update that state. Its companion derives a private
 * string when the class loads, by passing a char array through decodeChars and then decode.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkKtControls9Lambda111(private val selectedValueState: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        // Set selected value
        selectedValueState.value = value
    }

    private companion object {
        private val nullCheckMessage = decode(68, decodeChars(""))

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            return chars
        }

        // XORs every char with the key and a repeating seven-value mask
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 6
                    1 -> 106
                    2 -> 109
                    3 -> 6
                    4 -> 2
                    5 -> 17
                    else -> 28
                }
                // Each char is XORed with key xor mask; the mask cycles every seven positions, so
                // index 7 reuses the mask of index 0.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
