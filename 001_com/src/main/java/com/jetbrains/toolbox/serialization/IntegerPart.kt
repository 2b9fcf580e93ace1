/*
 * A numeric version part that orders by integer value and ranks above any part that is not an
 * IntegerPart. Its companion derives a name with the same per-position XOR scheme as the other
 * parts.
 */
package com.jetbrains.toolbox.serialization

class IntegerPart(private val value: Int) : VersionPart() {
    override fun compareTo(other: VersionPart): Int {
        return if (other is IntegerPart) {
            value.compareTo(other.value)
        } else {
            // Against any other kind of part it returns 1, which mirrors StringPart's -1. So 2
            // sorts after a string part whatever its text.
            1
        }
    }

    override fun toString(): String {
        return value.toString()
    }

    companion object {
        private val name: String

        init {
            val s = ""
            name = buildString(70, s.prepareChars())
        }

        private fun String.prepareChars(): CharArray {
            val cs = toCharArray()
            // A one-char array gets an extra XOR with 0x48 before buildString applies key 70.
            return if (cs.size >= 2) cs else cs.also { cs[0] = (cs[0].code xor 0x48).toChar() }
        }

        private fun buildString(key: Int, cs: CharArray): String {
            for ((j, element) in cs.withIndex()) {
                cs[j] = (element.code xor key xor when (j % 7) {
                    0 -> 26
                    1 -> 60
                    2 -> 76
                    3 -> 63
                    4 -> 29
                    5 -> 2
                    else -> 72
                }).toChar()
            }
            return String(cs).intern()
        }
    }
}
