/*
 * A callback for FeedEvent values that ignores the event itself. On every call it asks the owning
 * EventWiring to set up its listeners through the access$initListeners bridge. The companion
 * decodes one string at class load.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class StateChangeHandler(private val `this$0`: EventWiring) : Lambda<Unit>(1), (FeedEvent) -> Unit {
    override fun invoke(eventType: FeedEvent) {
        // The event is never read, so every FeedEvent triggers the same initialization, whatever
        // its kind.
        EventWiring.`access$initListeners`(`this$0`)
    }

    companion object {
        private val parameterName: String = decryptString(24, prepareChars(""))

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 100).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask that repeats every 7 positions
        private fun decryptString(key: Int, chars: CharArray): String {
            val length = chars.size
            for (index in 0 until length) {
                val mask = when (index % 7) {
                    0 -> 1
                    1 -> 65
                    2 -> 107
                    3 -> 83
                    4 -> 79
                    5 -> 17
                    else -> 100
                }
                // With key 24 at index 0, the applied value is 24 xor 1 = 25.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
