/*
 * Holds a list behind a ReentrantLock so reads and replacements from different threads don't
 * interleave. Reads return a fresh copy taken under the lock, writes swap the whole reference
 * under the same lock, and clear goes through that setter. A companion builds an interned string
 * when the class loads.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class GuardedList<T> {
    private val lock = ReentrantLock()
    var items: List<T> = emptyList()
        get() {
            lock.withLock {
                // The copy is made while the lock is held, so a caller iterating the result never
                // sees a later set.
                return field.toList()
            }
        }
        set(newItems) {
            lock.withLock {
                // Stores the caller's list as given, without copying; only the getter's copy
                // isolates readers.
                field = newItems
            }
        }

    fun clear() {
        // Assigning through the setter means clearing takes the same lock as any other write.
        items = emptyList()
    }

    companion object {
        // XOR-encoded string
        private val message = run {
            val xorCrypted = "".toCharArray()
            if (xorCrypted.size < 2) {
                xorCrypted[0] = (xorCrypted[0].code xor 0x5F).toChar()
            }

            decodeChars(30, xorCrypted)
            return@run String(xorCrypted).intern()
        }

        private fun decodeChars(codeBase: Int, xorCrypted: CharArray) {
            for (i in xorCrypted.indices) {
                val base = when (i % 7) {
                    0 -> 0x30
                    1 -> 0x33
                    2 -> 0x3D
                    3 -> 0x04
                    4 -> 0x26
                    5 -> 0x4C
                    else -> 0x5F
                }
                // With codeBase 30 (0x1E), index 8 falls on slot 1 (0x33), giving mask 0x2D;
                // applying the same mask twice restores a char.
                xorCrypted[i] = (xorCrypted[i].code xor (codeBase xor base)).toChar()
            }
        }
    }
}
