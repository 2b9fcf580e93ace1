/*
 * A single shared object that, used as a one-argument action on a Task, clears the task's token
 * through reset. Its private key is decoded when the object is first initialised. The masking is
 * the same as in the other actions, but with key 14 and its own seven-entry table.
 */
package com.jetbrains.toolbox

internal object ResetAction2 : Function1<Task, Unit> {
    private val key: String = xorDecode(14, toXorChars(""))

    override fun invoke(p: Task) {
        reset(p)
    }

    fun reset(task: Task) {
        task.clearToken()
    }

    @JvmStatic
    private fun toXorChars(str: String): CharArray {
        val chars: CharArray = str.toCharArray()
        // Only a lone char gets the extra XOR with 116, which matches the table's last entry.
        if (chars.size < 2) {
            var index: Int = 0
            val char: Char = chars[0]
            val eChar: Char = 116.toChar()
            chars[index] = (char.code xor eChar.code).toChar()
        }
        return chars
    }

    // XORs every char with the key combined with a rolling seven-entry table.
    @JvmStatic
    private fun xorDecode(xKey: Int, chars: CharArray): String {
        var eKey: Int;
        for (index in chars.indices) {
            // With key 14, index 0 masks with 14 xor 91 = 85 and index 6 masks with 14 xor 116 =
            // 122.
            eKey = when (index % 7) {
                0 -> 91
                1 -> 97
                2 -> 98
                3 -> 78
                4 -> 125
                5 -> 97
                else -> 116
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
