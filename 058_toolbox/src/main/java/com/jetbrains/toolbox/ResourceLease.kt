/*
 * Wraps one id of a StateFlow in a Closeable, so the lease can be freed with use or
 * try-with-resources; close simply calls release, which hands the id back to the state. The
 * companion builds a private string with a per-character XOR routine.
 */
package com.jetbrains.toolbox

import java.io.Closeable

/**
 * Releases [id] in [state] when closed.
 */
class ResourceLease<R>(
    private val state: com.jetbrains.toolbox.StateFlow<R>,
    private val id: Int
) : Closeable {
    /** Releases [id] in [state]. */
    fun release() {
        state.release(id)
    }

    /** Same as [release]. */
    override fun close() {
        release()
    }

    companion object {
        private val parameterName: String = decodeString(25, toKeyChars(""))

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = chars[0].code.xor(0x43).toChar()
            return chars
        }

        private fun decodeString(keySeed: Int, chars: CharArray): String {
            val n = chars.size
            var i = 0
            while (i < n) {
                val currentChar = chars[i]
                // The mask is keySeed XOR one of seven constants picked by position modulo 7, so
                // the pattern repeats every seven characters; with keySeed 25, position 0 gives 25
                // xor 47 = 54.
                val mask =
                    when (i % 7) {
                        0 -> keySeed xor 47
                        1 -> keySeed xor 117
                        2 -> keySeed xor 123
                        3 -> keySeed xor 103
                        4 -> keySeed xor 19
                        5 -> keySeed xor 5
                        else -> keySeed xor 67
                    }
                chars[i] = (currentChar.code.xor(mask)).toChar()
                ++i
            }
            return String(chars).intern()
        }
    }
}
