/*
 * Keeps a list behind a ReentrantLock and replaces it as a whole. Each read returns a fresh copy
 * made under the lock, so callers can iterate it while other threads assign new lists. clear just
 * assigns an empty list through the same locked setter.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class LockedList<T> {
    private val lock = ReentrantLock()
    var items: List<T> = emptyList()
        get() = lock.withLock { field.toList() }
        set(value) {
            lock.withLock {
                field = value
            }
        }

    fun clear() {
        items = emptyList()
    }

    companion object {
        private val parameterName: String
        private fun toCharKey(s: String): CharArray {
            val ca = s.toCharArray()
            // As in the other decoders, only a one-character input gets this extra XOR, here with
            // 92.
            if (ca.size < 2) ca[0] = (ca[0].toInt() xor 92).toChar()
            return ca
        }

        // Decodes an obfuscated string with a per-position XOR mask
        private fun decodeChars(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask: Int
                when (index % 7) {
                    0 -> mask = 69
                    1 -> mask = 42
                    2 -> mask = 69
                    3 -> mask = 92
                    4 -> mask = 123
                    5 -> mask = 38
                    else -> mask = 92
                }
                chars[index] = (chars[index].toInt() xor (seed xor mask)).toChar()
            }

            return String(chars).intern()
        }

        init {
            parameterName =
                decodeChars(122, toCharKey(""))
        }
    }
}
