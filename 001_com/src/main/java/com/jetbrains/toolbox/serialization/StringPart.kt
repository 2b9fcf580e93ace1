/*
 * A textual version part compared by its string value, ranking below any part that is not a
 * StringPart. VersionPart.parse fills it with canonical table strings instead of the raw token.
 */
package com.jetbrains.toolbox.serialization

class StringPart(private val value: String) : VersionPart() {
    companion object {
        private val name: String

        init {
            val s = ""
            name = buildString(49, s.prepareChars())
        }

        private fun String.prepareChars(): CharArray {
            val cs = toCharArray()
            // Only a one-char array gets the extra XOR with 0x72; a longer array reaches
            // buildString unchanged.
            return if (cs.size >= 2) cs else cs.also { cs[0] = (cs[0].code xor 0x72).toChar() }
        }

        private fun buildString(key: Int, cs: CharArray): String {
            for ((j, element) in cs.withIndex()) {
                cs[j] = (element.code xor key xor when (j % 7) {
                    0 -> 82
                    1 -> 38
                    2 -> 112
                    3 -> 64
                    4 -> 26
                    5 -> 109
                    else -> 114
                }).toChar()
            }
            return String(cs).intern()
        }
    }

    override fun compareTo(other: VersionPart): Int {
        // Two string parts compare by case-sensitive char codes, so "B" sorts before "a". Any
        // other kind of part makes this return -1.
        return if (other is StringPart) {
            value.compareTo(other.value)
        } else {
            -1
        }
    }

    override fun toString(): String {
        return value
    }
}
