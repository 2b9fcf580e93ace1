/*
 * Adapts a DownloadTask to a (Unit) -> Unit listener. Each time it is invoked, for example by a
 * batch's start events in ItemSyncAction, it calls start on the task and ignores the Unit
 * argument.
 */
package com.jetbrains.toolbox

internal class TaskCompletion(private val task: DownloadTask) : (Unit) -> Unit {

    override fun invoke(p1: Unit) {
        finish(p1)
    }

    private fun finish(unit: Unit) {
        task.start()
    }

    companion object {
        /**
         * Decoded with key 66 when the companion is initialized; at index 0 the mask is 95, so the
         * factor is 66 xor 95 = 29.
         */
        private val message = decodeString(66, toChars(""))

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 75).toChar()
            }
            return chars
        }

        private fun decodeString(seed: Int, chars: CharArray): String {
            var index = 0
            val length = chars.size
            val key = seed
            while (true) {
                if (length <= (index)) {
                    return String(chars).intern()
                }
                val c = chars[index]
                val mask = when (index % 7) {
                    0 -> 95
                    1 -> 88
                    2 -> 29
                    3 -> 49
                    4 -> 89
                    5 -> 64
                    else -> 75
                }
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
