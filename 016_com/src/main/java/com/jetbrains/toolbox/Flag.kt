/*
 * Holds a mutable Boolean whose equality and hash depend only on its current value; toString puts
 * a fixed label in front of the value.
 */
package com.jetbrains.toolbox

class Flag(
    var value: Boolean = false
) {

    override fun toString() = label + value + ""

    /**
     * Agrees with equals: flags with the same value are equal and hash to the same 1 or 0. Because
     * value is mutable, changing it after the flag is put in a hash set or map breaks lookups.
     */
    override fun hashCode() = if (value) 1 else 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // For a non-Flag other the safe cast gives null, which never equals a Boolean, so the
        // result is false.
        if ((other as? Flag)?.value == value) return true
        return false
    }

    companion object {
        /**
         * Built once at class load from prepare and decode with key 1.
         */
        private val label = decode(1, prepare(""))

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string literal.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 16
                    1 -> 83
                    2 -> 30
                    3 -> 88
                    4 -> 97
                    5 -> 70
                    else -> 18
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
