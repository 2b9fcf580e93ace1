/*
 * A (State) -> Unit that, when invoked, clears the entry in the given State keyed by the owning
 * ToolItem's version. The companion decodes a name into paramName once, with the same XOR scheme
 * as the sibling classes.
 */
package com.jetbrains.toolbox

class SettingsWriter(private val owner: ToolItem) : (State) -> Unit {
    companion object {
        private val paramName = decode(51, scramble(""))

        // Prepares a packed constant for decoding
        private fun scramble(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        // Decodes a packed constant with this class's key table
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 121
                    1 -> 110
                    2 -> 80
                    3 -> 31
                    4 -> 67
                    5 -> 50
                    else -> 3
                }
                // The mask is picked by index modulo 7 and XORed with key before it is applied to
                // each char.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(state: State) {
        applySettings(state)
    }

    fun applySettings(state: State) {
        // The key is read from owner on every call, so a changed version clears a different entry.
        state.clearKey(owner.getVersion())
    }
}
