/*
 * Formats one UpdateService for joined output by writing a fixed decoded prefix followed by the
 * entry's string form; MapValuesSummary passes this object as its joinToString transform.
 */
package com.jetbrains.toolbox.http

internal object EntryFormatter : (UpdateService) -> CharSequence {
    override fun invoke(entry: UpdateService): CharSequence =
        buildString { append(prefix); append(entry) }

    private val prefix = decode(80, toChars(""))

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x21).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key XOR a mask chosen by index mod 7, so index 0 here applies 80 xor
     * 31 = 79 and index 7 reuses that mask.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 31
                1 -> 51
                2 -> 70
                3 -> 95
                4 -> 66
                5 -> 40
                else -> 33
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
