/*
 * Holds a key, a value and an enabled flag as a value type with field-wise equality and hashing,
 * and a text form that puts each field after a label from a five-entry table. The companion
 * decodes that table once, on first use. It walks two length-prefixed chunk sequences, using a
 * different key for each, and runs every chunk through toCharArrayXor and then decodeString.
 * toString reads only entries 3, 0 and 2.
 */
package com.jetbrains.toolbox

class Credential(val key: String, val value: String, val enabled: Boolean) {
    override fun toString(): String {
        return "${strings[3]}$key${strings[0]}$value${strings[2]}$enabled"
    }

    override fun hashCode(): Int {
        // The flag adds 1 or 0 at the end; for example, a key hash of 5, a value hash of 7 and
        // enabled true give (5*31+7)*31+1 = 5023.
        return ((key?.hashCode() ?: 0) * 31 + (value?.hashCode() ?: 0)) * 31 + (if (enabled) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Credential) return false

        // These are the same three fields that hashCode folds, which keeps equal credentials at
        // equal hashes.
        if (key != other.key) return false
        if (value != other.value) return false
        if (enabled != other.enabled) return false

        return true
    }

    companion object {
        // String table used by toString, decoded from two length-prefixed chunk sequences
        private val strings: Array<String> = run {
            val result = Array(5) { "" }
            var index = 0
            var text = ""
            var textLength = "".length
            // The first chunk's length is seeded as 8, the code of this character; each later
            // length is read from the character that follows a chunk.
            var width = '\b'
            var position = -1
            // The first sequence is decoded with key 54, and position moves past the length
            // character before each chunk is cut.
            l1@ while (true) {
                var mask = 54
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
                            if (position < textLength) {
                                width = text[position]
                            } else {
                                // Ending the second sequence is the only exit from both loops.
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
                            // After the first sequence is used up, the walk switches to the second
                            // sequence with a seeded width of 22, starting before its first
                            // character.
                            text = ""
                            textLength = "".length
                            width = '\u0016'
                            position = -1
                        }
                    }
                    // Chunks from the second sequence use key 112.
                    mask = 112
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
                // A single-character chunk is first flipped with 0x12; longer chunks pass through
                // unchanged.
                cs[0] = (cs[0].code xor 0x12).toChar()
            }
            return cs
        }

        // XOR-decodes a chunk with the given key and a position-dependent mask
        private fun decodeString(i: Int, cs: CharArray): String {
            // Each character is XORed with key ^ mask[pos % 7]; for example, the first character
            // gets 54 ^ 85 = 99 in the first sequence and 112 ^ 85 = 37 in the second.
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
                    return String(chars).intern()
                }
                val target = chars
                val keyValue = key
                val idx = pos
                val ch = target[idx]
                val mask: Int = when (pos % 7) {
                    0 -> 85
                    1 -> 46
                    2 -> 28
                    3 -> 120
                    4 -> 6
                    5 -> 58
                    else -> 18
                }
                target[idx] = (ch.code xor (keyValue xor mask)).toChar()
                pos++
            }
        }
    }
}
