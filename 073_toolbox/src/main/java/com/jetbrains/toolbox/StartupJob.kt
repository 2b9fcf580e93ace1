/*
 * Runs the startup update step: it opens an indeterminate progress titled with the first decoded
 * string and, inside it, an AutoUpdateProgressCoroutine that loads the model and applies it under
 * the scheduler's lock.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

internal class StartupJob(
    private val scheduler: UpdateScheduler,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        scheduler.progressController.runWithProgress(strings[0], ProgressMode.INDETERMINATE, AutoUpdateProgressCoroutine(scheduler))
    }

    private companion object {
        // Strings are stored encoded and decoded once when the class is initialised.
        private val strings: Array<String> = run {
            val result = Array(3) { "" }
            var index = 0
            val packed = ""
            val length = packed.length
            var chunk = '\t'.code
            var position = -1
            while (true) {
                position++
                result[index++] = decode(122, toChars(packed.substring(position, position + chunk)))
                position += chunk
                if (position >= length) {
                    break
                }
                chunk = packed[position].code
            }
            result
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        /**
         * Works like the decoder in OnUpdateJob with its own key and masks: each character is
         * XORed with key xor a mask that cycles every seven indices, and the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 10
                    1 -> 6
                    2 -> 68
                    3 -> 83
                    4 -> 28
                    5 -> 78
                    else -> 40
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
