/*
 * Splits a version string on a regex taken from the string table into VersionPart items and orders
 * versions part by part. When all shared parts tie, the version with more parts sorts higher.
 * Equality and hashing use the raw source string, not the parsed parts. The companion object fills
 * STRINGS, then DELIMITER, then the shared empty instance, and that order matters.
 */
package com.jetbrains.toolbox

class Version2(private val source: String) : Comparable<Version2> {

    companion object {
        // Encrypted string table, decoded from length-prefixed segments when the class loads
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = arrayOfNulls<String>(4).also {
            val count = decodeSegment(it, 0, "", 8, 124)
            decodeSegment(it, count, "", 5, 90)
        } as Array<String>

        /**
         * Needs STRINGS filled first, so it must be declared after STRINGS.
         */
        private val DELIMITER = (STRINGS[3]).toRegex()

        /**
         * Building this calls parse, which reads DELIMITER. That is why it is declared after
         * DELIMITER, which is already set by then.
         */
        private val EMPTY =
            Version2("")

        @JvmStatic
        fun getEmpty(): Version2 {
            return EMPTY
        }

        /**
         * Same chunk format as above: a first chunk of firstLength chars, then one length char
         * before each later chunk. It returns the next free slot.
         */
        private fun decodeSegment(strings: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                strings[count++] = decode(key, unmask(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].toInt()
                index++
            }
        }

        /**
         * Only single-char strings get the extra XOR with 0x46.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x46).toChar()
            }
            return chars
        }

        /**
         * The mask cycles every 7 positions and is combined with key by XOR. The result is
         * interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 70
                    1 -> 77
                    2 -> 39
                    3 -> 48
                    4 -> 92
                    5 -> 28
                    else -> 70
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Parsed once at construction and reused by every comparison.
     */
    private val parts = parse(source)

    fun getParts(): List<VersionPart> {
        return parts
    }

    override fun compareTo(other: Version2): Int {
        // zip stops at the shorter list, so extra trailing parts are left to the size check below.
        for (pair in parts.zip(other.parts)) {
            val result = pair.first.compareTo(pair.second)
            if (result != 0) {
                return result
            }
        }
        // Example: parts [1, 2] against [1, 2, 0] tie on both pairs, so this returns 2 - 3 = -1
        // and the shorter version sorts lower.
        return parts.size - other.parts.size
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Version2

        if (source != other.source) return false

        return true
    }

    fun getFirstSegment(): String {
        return source.split(*charArrayOf()).first()
    }

    override fun hashCode(): Int {
        return source.hashCode()
    }

    override fun toString(): String {
        return source
    }

    private fun parse(source: String): List<VersionPart> {
        // An empty source splits into one empty piece, so EMPTY still holds a single part from
        // VersionPart.parse("").
        return source.split(DELIMITER).map { VersionPart.parse(it) }
    }
}
