/*
 * Turns a fixed value into a one-argument action on a Task: invoke forwards to writeValue, which
 * asks the task to remove the entry named by that value. The companion decodes a private key once
 * when first initialised, masking each char with key 74 combined with a seven-entry cycle.
 */
package com.jetbrains.toolbox

internal class IdWriteAction(
    private val value: String
) : Function1<Task, Unit> {
    override fun invoke(p: Task) {
        writeValue(p)
    }

    fun writeValue(task: Task) {
        task.removeEntry(value)
    }

    companion object {
        private val key: String = xorDecode(74, toXorChars(""))

        @JvmStatic
        private fun toXorChars(str: String): CharArray {
            val chars: CharArray = str.toCharArray()
            // A lone char is first XORed with 71, which is also the table's last entry.
            if (chars.size < 2) {
                var index: Int = 0
                val char: Char = chars[0]
                val eChar: Char = 71.toChar()
                chars[index] = (char.code xor eChar.code).toChar()
            }
            return chars
        }

        // XORs every char with the key combined with a rolling seven-entry table.
        @JvmStatic
        private fun xorDecode(xKey: Int, chars: CharArray): String {
            var eKey: Int;
            for (index in chars.indices) {
                // With key 74, index 0 masks with 74 xor 93 = 23 and index 6 masks with 74 xor 71
                // = 13.
                eKey = when (index % 7) {
                    0 -> 93
                    1 -> 86
                    2 -> 84
                    3 -> 58
                    4 -> 112
                    5 -> 59
                    else -> 71
                }
                val char: Char = chars[index]
                val num1: Int = xKey
                val int1: Int = num1 xor eKey
                val eChar: Char = int1.toChar()
                chars[index] = (char.code xor eChar.code).toChar()
            }
            // Interning makes equal results share one pooled String.
            return String(chars).intern()
        }
    }
}
