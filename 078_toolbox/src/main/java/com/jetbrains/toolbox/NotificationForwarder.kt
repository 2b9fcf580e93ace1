/*
 * Hands each event it receives straight to an ApplicationState's publish, so it can be registered
 * wherever an (EventType) -> Unit callback is expected. Its companion decodes one string once at
 * class load with key 8.
 */
package com.jetbrains.toolbox

internal class NotificationForwarder(private val applicationState: ApplicationState) : (EventType) -> Unit {
    override fun invoke(event: EventType) {
        // No filtering or copying happens here; each event is published exactly once per call.
        applicationState.publish(event)
    }

    companion object {
        private val strings = decodeString(8, toXorChars(""))

        // XORs each char with the key and a seven-entry repeating mask
        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            var index = 0
            while (index < size) {
                val mask = (when (index % 7) {
                    0 -> 100
                    1 -> 40
                    2 -> 100
                    3 -> 111
                    4 -> 47
                    5 -> 69
                    else -> 100
                })
                // Entry 0 gives 8 xor 100 = 108 as the effective XOR for the first char.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
                index += 1
            }
            return String(chars).intern()
        }

        // Single-character strings get an extra XOR on their only char
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x64).toChar()
            }
            return chars
        }
    }
}
