/*
 * Holds the radio group's selection state and replaces its value with each string it receives, so
 * readers of that state, such as KitchenSink13.invoke, see the newly chosen value.
 */
package compose.views

import androidx.compose.runtime.MutableState

class KitchenSink13Lambda11(private val radioButtonGroupState: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(s: String) {
        radioButtonGroupState.value = s
    }

    companion object {
        /**
         * Decoded once when the companion initializes; with key 96, index 0 uses 96 xor 100 = 4.
         */
        private val parameterName: String = decode(96, prepare(""))

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-character input gets this extra XOR with 0x5d.
                chars[0] = (chars[0].code xor 0x5d).toChar()
            }
            return chars
        }

        // XOR with the key and a mask that repeats every seven characters
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 100
                    1 -> 86
                    2 -> 81
                    3 -> 87
                    4 -> 15
                    5 -> 107
                    else -> 93
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
