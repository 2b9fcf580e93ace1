/*
 * Callback that clears the started flag of the given ToolManager and logs a warning when the flag
 * was already false.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk

class ResetTask(private val toolManager: ToolManager): Callback {
    override fun execute() {
        // compareAndExchange returns the value it found: true means the flag was just swapped to
        // false, and false means nothing changed, so the warning is logged.
        if (!toolManager.started.compareAndExchange(true, false)) {
            ZVk.Zc(warningMessage)
        }
    }

    companion object {
        /**
         * Decoded once, when the companion initializes, using key 9 and the 7-step mask cycle
         * below.
         */
        private val warningMessage = decode(9, prepare(""))

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 98
                    1 -> 84
                    2 -> 19
                    3 -> 114
                    4 -> 54
                    5 -> 44
                    else -> 86
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
