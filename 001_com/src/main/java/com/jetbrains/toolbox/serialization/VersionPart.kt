/*
 * Base type for comparable version tokens, with a companion that turns raw token text into parts.
 * Numeric text becomes an IntegerPart. A known word, matched case-insensitively, becomes a
 * StringPart holding a canonical table entry, so aliases and differently cased spellings compare
 * equal. The table is decoded once when the companion loads, before parse can run.
 */
package com.jetbrains.toolbox.serialization

sealed class VersionPart : Comparable<VersionPart> {
    companion object PartParser {
        private val strings: Array<String>

        // Decodes the packed string table in chunks, each chunk's length stored in front of it.
        init {
            // parse indexes these 17 slots directly, so the order of decoded chunks fixes which
            // token maps to which entry.
            val decoded = Array(17) { "" }
            var count = 0
            var packed = ""
            var packedLength = "".length
            // The first source starts with chunk length 7 and key 93. The second starts with
            // length 3 and key 83.
            var chunkLength = 7
            var position = -1
            outer@ while (true) {
                var key = 93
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
                            chunkLength = 3
                            position = -1
                        }
                    }
                    key = 83
                    position++
                    chunk = packed.substring(position, position + chunkLength)
                    state = 0
                }
            }
            strings = decoded
        }

        /**
         * Never returns null: text matching no branch becomes StringPart(strings[7]), so all
         * unknown tokens compare equal to each other.
         */
        fun parse(str: String): VersionPart {
            return when {
                // Checked first, so any text that fits in an Int, including a negative one like
                // -1, becomes an IntegerPart. Text out of Int range, such as 3000000000, falls
                // through to the string cases.
                str.toIntOrNull() != null -> IntegerPart(str.toInt())
                // Branches are tried top to bottom and the first match wins.
                str.equals(strings[4], true) -> StringPart(strings[1])
                str.equals(strings[5], true) -> StringPart(strings[2])
                // An empty token maps to entry 12.
                str.equals("", true) -> StringPart(strings[12])
                str.equals(strings[13], true) -> StringPart(strings[0])
                str.equals(strings[3], true) -> StringPart(strings[8])
                str.equals(strings[11], true) -> StringPart(strings[6])
                // Three spellings share canonical entry 14.
                str.equals(strings[16], true)
                        || str.equals(strings[9], true)
                        || str.equals(strings[15], true) -> StringPart(strings[14])
                else -> StringPart(strings[7])
            }
        }

        private fun prepareChars(s: String): CharArray {
            val cs = s.toCharArray()
            return if (cs.size >= 2) cs else cs.also { cs[0] = (cs[0].code xor 0x5a).toChar() }
        }

        private fun buildString(key: Int, cs: CharArray): String {
            for ((j, element) in cs.withIndex()) {
                // Uses the same scheme as the other parts with its own mask; index 9 reuses index
                // 2's value 28.
                cs[j] = (element.code xor key xor when (j % 7) {
                    0 -> 13
                    1 -> 30
                    2 -> 28
                    3 -> 83
                    4 -> 115
                    5 -> 34
                    else -> 90
                }).toChar()
            }
            return String(cs).intern()
        }
    }
}
