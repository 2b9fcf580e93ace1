/*
 * Releases the busy flag owned by a SessionManager2. release atomically swaps the flag from true
 * to false, and if it was already false it logs a message taken from a decoded companion string.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class LockReleaser internal constructor(private val manager: SessionManager2) : Releasable {
    override fun release() {
        // compareAndExchange returns the value seen before the swap, so true means this call is
        // the one that cleared the flag.
        val wasAcquired = manager.busy.compareAndExchange(true, false)

        if (!wasAcquired) {
            W7.i.d(message)
        }
    }

    companion object {
        private val message: String = decodeString(14, toXorChars(""))

        private fun decodeString(i: Int, c: CharArray): String {
            for (pos in c.indices) {
                val key = when (pos % 7) {
                    0 -> 0x12
                    1 -> 0x57
                    2 -> 0x3d
                    3 -> 0x60
                    4 -> 0x48
                    5 -> 0x0d
                    else -> 0x29
                }
                c[pos] = (c[pos].code xor (i xor key)).toChar()
            }
            return String(c).intern()
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x29).toChar()
            }
            return cs
        }
    }
}
