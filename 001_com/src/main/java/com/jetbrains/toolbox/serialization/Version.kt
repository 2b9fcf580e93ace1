/*
 * Splits version text with a regex taken from its decoded string table, turns each token into a
 * VersionPart, and orders versions by comparing those parts in sequence. Equality and hashing use
 * the raw text, not the parts. In the companion, the string table must be decoded first, then the
 * delimiter regex built, and only then the shared empty version created.
 */
package com.jetbrains.toolbox.serialization

class Version(private val value: String) : Comparable<Version> {
    /**
     * Computed in the constructor with the companion's delimiter, so the companion must be fully
     * set up before any Version is built.
     */
    val parts: List<VersionPart> = parse(value)

    fun getHead(): String {
        return value.split(*charArrayOf()).first()
    }

    override operator fun compareTo(other: Version): Int {
        // zip stops at the shorter list, and the first non-zero pair decides. For example, [1, 5]
        // against [1, 3] is positive at the second pair.
        for ((left, right) in parts.zip(other.parts)) {
            val partCompare = left.compareTo(right)
            if (partCompare != 0) {
                return partCompare
            }
        }

        // When all shared parts are equal, the longer list wins: [1, 2] against [1, 2, 0] gives 2
        // - 3 = -1.
        return parts.size - other.parts.size
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Matching the class exactly and then the raw text means versions whose parts compare as 0
        // but whose text differs are not equal.
        if (javaClass != other?.javaClass) return false
        if (value != (other as Version).value) return false
        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return value
    }

    private fun parse(v: String): List<VersionPart> {
        return delimiter.split(v).map { VersionPart.parse(it) }
    }

    companion object {
        private val strings: Array<String>

        // Decodes the packed string table in chunks, each chunk's length stored in front of it.
        init {
            // Four slots filled in chunk order; the delimiter regex reads slot 3.
            val decoded = Array(4) { "" }
            var count = 0
            var packed = ""
            var packedLength = "".length
            // The first source starts with chunk length 5 and key 70. The second starts with
            // length 76 ('L') and key 75.
            var chunkLength = 5
            var position = -1
            outer@ while (true) {
                var key = 70
                position++
                var chunk = packed.substring(position, position + chunkLength)
                var state = -1
                while (true) {
                    val entry = buildString(key, prepareChars(chunk))
                    when (state) {
                        0 -> {
                            decoded[count++] = entry
                            position += chunkLength
                            if (position < packedLength) {
                                chunkLength = packed[position].code
                            } else {
                                break@outer
                            }
                        }

                        else -> {
                            decoded[count++] = entry
                            position += chunkLength
                            if (position < packedLength) {
                                chunkLength = packed[position].code
                                continue@outer
                            }
                            packed = ""
                            packedLength = "".length
                            chunkLength = 'L'.code
                            position = -1
                        }
                    }
                    key = 75
                    position++
                    chunk = packed.substring(position, position + chunkLength)
                    state = 0
                }
            }
            strings = decoded
        }

        /**
         * Must follow the strings initializer because it reads slot 3 of the decoded table.
         */
        private val delimiter = Regex(strings[3])

        /**
         * Declared after delimiter because its constructor runs parse. Regex.split on empty text
         * returns one empty token, which VersionPart.parse maps to its empty-token case.
         */
        private val empty = Version("")

        fun getEmpty(): Version {
            return empty
        }

        private fun prepareChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only a one-char array gets the extra XOR with 0x4f.
            return if (cs.size >= 2) cs else cs.also { cs[0] = (cs[0].code xor 0x4f).toChar() }
        }

        private fun buildString(key: Int, cs: CharArray): String {
            for ((j, element) in cs.withIndex()) {
                cs[j] = (element.code xor key xor when (j % 7) {
                    0 -> 46
                    1 -> 30
                    2 -> 80
                    3 -> 39
                    4 -> 43
                    5 -> 73
                    else -> 79
                }).toChar()
            }
            return String(cs).intern()
        }
    }
}
