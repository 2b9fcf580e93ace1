/*
 * Releases the update lock that UpdateManager hands out: release atomically switches the owner's
 * isUpdating flag from true back to false, and logs a fixed message through W8 when the flag was
 * already false.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

class ToolListener(private val owner: UpdateManager) : LockHandle {
    companion object {
        /**
         * Computed once when the class loads: the text passes through scramble, then through
         * decode with seed 37 and a seven-entry mask cycle.
         */
        private val message: String = decode(37, scramble(""))

        private fun scramble(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x65).toChar()
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            val masks = intArrayOf(20, 35, 9, 96, 58, 86, 101)
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (seed xor masks[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun release() {
        val currentlyUpdating = true
        val wasUpdating = owner.isUpdating.compareAndExchange(currentlyUpdating, false)
        if (!wasUpdating) {
            W8.d(message)
        }
    }
}
