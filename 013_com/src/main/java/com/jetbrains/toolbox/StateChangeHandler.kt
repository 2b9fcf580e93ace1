/*
 * Forwards each ChangeType it receives to the stateManager's handleEvent, adding no filtering or
 * state of its own. The companion rebuilds one string from a packed text when the class loads.
 */
package com.jetbrains.toolbox

/**
 * StateChangeHandler - передаёт тип изменения в PluginStateManager
 */
internal class StateChangeHandler(private val stateManager: PluginStateManager) : (ChangeType) -> Unit {
    override fun invoke(changeType: ChangeType) {
        stateManager.handleEvent(changeType)
    }

    companion object {
        private val parameterName = decode(87, toChars(""))

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        // Расшифровка строки класса
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 10
                    1 -> 85
                    2 -> 114
                    3 -> 118
                    4 -> 75
                    5 -> 20
                    else -> 118
                }
                // Each character is XORed with key 87 combined with a mask that cycles every seven
                // positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
