/*
 * Holds five strings as a value type whose equality and hash are worked out field by field, and
 * whose text form places each field after a label from a shared table. The companion builds that
 * ten-entry table once, when the class is first used. It cuts length-prefixed chunks out of a
 * source string and passes each chunk through toCharArrayXor and then decodeString. toString only
 * reads the finished table, so every index it uses must have been filled by then.
 */
package com.jetbrains.toolbox

class Bundle(val first: String, val second: String, val third: String, val fourth: String, val fifth: String) {
    override fun toString(): String {
        // Labels are read in the order 1, 8, 4, 6, 9, so table entries with other indices are not
        // used here.
        return "${strings[1]}$first${strings[8]}$second${strings[4]}$third${strings[6]}$fourth${strings[9]}$fifth"
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier fold: with field hashes h1..h5 the result is
        // (((h1*31+h2)*31+h3)*31+h4)*31+h5, and Int overflow wraps silently; the fields are
        // declared non-null, so the ?: 0 fallbacks do not come into play.
        return ((((first?.hashCode() ?: 0) * 31 + (second?.hashCode() ?: 0)) * 31 + (third?.hashCode() ?: 0)) * 31 + (fourth?.hashCode() ?: 0)) * 31 + (fifth?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Bundle) return false

        // The fields compared here are the same ones hashed above, so equal bundles always hash
        // alike; String != compares content, not identity.
        if (first != other.first) return false
        if (second != other.second) return false
        if (third != other.third) return false
        if (fourth != other.fourth) return false
        if (fifth != other.fifth) return false

        return true
    }

    companion object {
        // String table used by toString, decoded from two length-prefixed chunk sequences
        private val strings: Array<String> = run {
            // Slots are filled strictly in order through index; a slot the loops never reach keeps
            // its empty default.
            val result = Array(10) { "" }
            var index = 0
            var text = ""
            var textLength = "".length
            // width holds the length of the next chunk as a char code; it is seeded here with 10
            // and afterwards read from the character just past each chunk.
            var width = '\n'
            var position = -1
            // The outer loop walks the first sequence with key 14, and the inner loop walks the
            // second with key 115; sel is -1 for the first sequence and 0 for the second, which
            // picks the branch below.
            l1@ while (true) {
                var mask = 14
                position++
                var chunk = text.substring(position, position + width.code)
                var sel = -1
                while (true) {
                    val prev = sel
                    val decoded = decodeString(mask, toCharArrayXor(chunk))
                    when (sel) {
                        0 -> {
                            result[index++] = decoded
                            position += width.code
                            // Running past the end of the second sequence is the only way out of
                            // both loops.
                            if (position < textLength) {
                                width = text[position]
                            } else {
                                break@l1
                            }
                        }
                        else -> {
                            result[index++] = decoded
                            position += width.code
                            if (position < textLength) {
                                width = text[position]
                                continue@l1
                            }
                            // Once the first sequence is used up, the state resets to the second
                            // sequence with its own seeded width of 19, and position is set to -1
                            // so the increment below lands on its first character.
                            text = ""
                            textLength = "".length
                            width = '\u0013'
                            position = -1
                        }
                    }
                    // Each later chunk is decoded with key 115 instead of 14.
                    mask = 115
                    position++
                    chunk = text.substring(position, position + width.code)
                    sel = 0
                }
            }
            result
        }

        private fun toCharArrayXor(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Only a one-character chunk gets this extra flip with 2; longer chunks reach
                // decodeString unchanged.
                cs[0] = (cs[0].code xor 2).toChar()
            }
            return cs
        }

        // XOR-decodes a chunk with the given key and a position-dependent mask
        private fun decodeString(i: Int, cs: CharArray): String {
            // Each character is XORed in place with key ^ mask, and the mask cycles every seven
            // positions; with key 14 the first character is XORed with 14 ^ 74 = 68, and the
            // eighth character is XORed with 68 again.
            var count = cs.size
            var chars = cs
            var key = i
            var pos = 0
            while (true) {
                val cnt = count
                val copy = chars
                val keyCopy = key
                count = cnt
                if (cnt <= pos) {
                    // Interning makes equal decoded strings share one instance.
                    return String(chars).intern()
                }
                val target = chars
                val keyValue = key
                val idx = pos
                val ch = target[idx]
                val mask: Int = when (pos % 7) {
                    0 -> 74
                    1 -> 126
                    2 -> 113
                    3 -> 98
                    4 -> 68
                    5 -> 31
                    else -> 2
                }
                target[idx] = (ch.code xor (keyValue xor mask)).toChar()
                pos++
            }
        }
    }
}
