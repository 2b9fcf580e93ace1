/*
 * Keeps a list reference behind a ReentrantLock. Reads return a copy made under the lock, so
 * callers iterate a stable snapshot. Writes replace the whole reference, and clear goes through
 * the same setter.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class LockedList<T> {

    companion object {
        private val nullMessage = decryptString(37, decodeKey(""))

        // Decoding of the obfuscated string constants.
        private fun decodeKey(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 5).toChar()
            }
            return charArray
        }

        private fun decryptString(key: Int, charArray: CharArray): String {
            var index = 0
            while (index < charArray.size) {
                val c = charArray[index]
                val mask = when (index % 7) {
                    0 -> 32
                    1 -> 114
                    2 -> 31
                    3 -> 41
                    4 -> 16
                    5 -> 84
                    else -> 5
                }
                // Each character is XORed with the key combined with a mask picked by index modulo
                // 7.
                charArray[index] = (c.code xor (key xor mask)).toChar()
                index = index + 1
            }
            return String(charArray).intern()
        }
    }

    private val lock = ReentrantLock()
    var items: List<T> = emptyList()
        get() {
            lock.withLock {
                // The copy is made while the lock is held, so changing the returned list never
                // changes the stored one.
                return field.toList()
            }
        }
        set(value) {
            lock.withLock {
                // The given list is stored as it is, not copied, so later changes through a
                // mutable reference to it are still seen by readers.
                field = value
            }
        }
    fun clear() {
        lock.withLock {
            // The setter takes the lock again on the same thread. ReentrantLock allows this
            // re-entry, so there is no deadlock.
            items = emptyList()
        }
    }
}
