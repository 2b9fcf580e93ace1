/*
 * Releases a permit on a semaphore and then runs an action, for use as a no-argument callback. Any
 * failure from either step is caught: an interruption ends quietly, and anything else goes to
 * W9.i.d with the name and details.
 */
package com.jetbrains.toolbox.process

import java.util.concurrent.Semaphore
import org.tinylog.a.W9

internal class SemaphoreReleaser(
    private val semaphore: Semaphore,
    private val action: () -> Unit,
    private val name: String,
    private val details: String
) : () -> Unit {
    override fun invoke() = release()

    fun release() {
        try {
            // The permit goes back before the action runs, so a waiter can proceed even if the
            // action then fails.
            semaphore.release()
            action.invoke()
        } catch (e: Throwable) {
            if (e is InterruptedException) return

            W9.i.d(e, strings[1] + name + strings[2] + details + strings[0] + e.message)
        }
    }

    private companion object {
        // encoded message parts, decoded once when the class is loaded
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(3)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\u0002'.code
            var position = -1
            // Splits the encoded string into chunks, the first of fixed length and each later one
            // sized by the char that precedes it.
            while (true) {
                position++
                result[index++] = decrypt(96, toKeyChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position].code
            }
            result
        }

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            // Each char is xored with the key combined with one of seven masks, picked by its
            // index mod 7.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 98
                    1 -> 102
                    2 -> 111
                    3 -> 120
                    4 -> 45
                    5 -> 7
                    else -> 61
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
