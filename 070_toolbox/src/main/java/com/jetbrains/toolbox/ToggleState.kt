/*
 * Wraps a mutable enabled flag with equality by value and a toString that puts a fixed prefix
 * before the flag. The prefix is built once from unmask and decode.
 */
package com.jetbrains.toolbox

class ToggleState @JvmOverloads constructor(var enabled: Boolean = false) {

    /**
     * The hash is 1 or 0 from enabled. Because enabled is a var, changing it changes the hash of
     * an object already stored in a hash-based collection.
     */
    override fun hashCode(): Int = if (enabled) 1 else 0
    override fun equals(other: Any?): Boolean = this === other || other is ToggleState &&
            enabled == other.enabled

    override fun toString(): String = "$prefix$enabled"

    companion object {
        private val prefix: String = decode(52, unmask(""))

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 59
                    1 -> 19
                    2 -> 1
                    3 -> 6
                    4 -> 2
                    5 -> 116
                    else -> 81
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
