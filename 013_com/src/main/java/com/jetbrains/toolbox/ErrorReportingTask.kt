/*
 * Removes one key from the handler's settings when run as a no-argument function. Any Throwable
 * from that removal is logged as a warning instead of propagating.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class ErrorReportingTask(private val handler: ProtocolUriHandler, val key: String) : Lambda<Unit>(0), Function0<Unit> {
    override operator fun invoke() {
        runSafely()
    }

    fun runSafely() {
        try {
            ProtocolUriHandler.getSettings(handler).removeKey(key)
        } catch (error: Throwable) {
            val notifier = ProtocolUriHandler.getNotifier(handler)
            // A Throwable with a null message falls back to the decoded constant, so the notifier
            // gets a non-null string.
            val message = error.message ?: fallbackMessage
            notifier.logWarning(message)
        }
    }

    companion object {
        private val fallbackMessage: String = decodeString(3, toXorChars(""))

        @JvmStatic
        private fun `toXorChars`(message: String): CharArray {
            val result = message.toCharArray()
            // Only input shorter than two characters gets this extra xor with 55 on its first
            // character. Longer input passes through unchanged.
            if (result.size < 2) {
                result[0] = result[0].code.xor(55).toChar()
            }
            return result
        }

        @JvmStatic
        private fun decodeString(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is xored with seed xor a key picked by index mod 7. For example,
                // index 9 gives 9 mod 7 = 2, so key 52, and with seed 3 the mask is 55.
                val key = when (index % 7) {
                    0 -> 22
                    1 -> 97
                    2 -> 52
                    3 -> 1
                    4 -> 66
                    5 -> 86
                    else -> 55
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
