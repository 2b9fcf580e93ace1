/*
 * Turns a name into a one-argument action on a Task: invoke forwards to writeName, which asks the
 * task to remove the entry with that name. The companion decodes a private key once at first
 * initialisation, using key 29 and its own seven-entry table.
 */
package com.jetbrains.toolbox

internal class StringWriteAction(
    private val name: String
) : Function1<Task, Unit> {
    override fun invoke(p: Task) {
        writeName(p)
    }

    fun writeName(task: Task) {
        task.removeEntry(name)
    }

    companion object {
        private val key: String = xorDecode(29, toXorChars(""))

        @JvmStatic
        private fun toXorChars(str: String): CharArray {
            val chars: CharArray = str.toCharArray()
            // A lone char is first XORed with 12, which is also the table's last entry.
            if (chars.size < 2) {
                var index: Int = 0
                val char: Char = chars[0]
                val eChar: Char = 12.toChar()
                chars[index] = (char.code xor eChar.code).toChar()
            }
            return chars
        }

        // XORs every char with the key combined with a rolling seven-entry table.
        @JvmStatic
        private fun xorDecode(xKey: Int, chars: CharArray): String {
            var eKey: Int;
            for (index in chars.indices) {
                // With key 29, index 0 masks with 29 xor 50 = 47, and index 7 wraps back to that
                // same 47.
                eKey = when (index % 7) {
                    0 -> 50
                    1 -> 69
                    2 -> 15
                    3 -> 16
                    4 -> 126
                    5 -> 21
                    else -> 12
                }
                val char: Char = chars[index]
                val num1: Int = xKey
                val int1: Int = num1 xor eKey
                val eChar: Char = int1.toChar()
                chars[index] = (char.code xor eChar.code).toChar()
            }
            return String(chars).intern()
        }
    }
}
