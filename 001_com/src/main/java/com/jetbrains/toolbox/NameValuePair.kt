/*
 * Pairs a name and a value as a value type with field-wise equality and hashing, and a text form
 * that puts each field after a label from a four-entry table. The companion decodes the table
 * once, on first use. It walks two length-prefixed chunk sequences, decoding the first with key 87
 * and the second with key 56. toString uses entries 1 and 2.
 */
package com.jetbrains.toolbox

class NameValuePair(val name: String, val value: String) {

    override fun toString(): String {
        return "${strings[1]}$name${strings[2]}$value"
    }

    override fun hashCode(): Int {
        // For example, a name hash of 4 and a value hash of 9 give 4*31+9 = 133; the fields are
        // non-null, so the zero fallbacks do not come into play.
        return (name?.hashCode() ?: 0) * 31 + (value?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NameValuePair) return false

        // Compares the same two fields that hashCode combines, so equal pairs share a hash.
        if (name != other.name) return false
        if (value != other.value) return false

        return true
    }

    companion object {
        // String table used by toString, decoded from two length-prefixed chunk sequences
        private val strings: Array<String> = run {
            val result = Array(4) { "" }
            var index = 0
            var text = ""
            var textLength = "".length
            // The seeded width is 14, the first chunk's length; each later length is read from the
            // character following a chunk.
            var width = '\u000e'
            var position = -1
            // Each pass of this outer loop steps past a length character and cuts the next chunk
            // of the first sequence, which is decoded with key 87.
            l1@ while (true) {
                var mask = 87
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
                            // Once the first sequence is used up, the walk switches to the second
                            // with a seeded width of 15, starting at -1 so the next increment
                            // lands on index 0.
                            text = ""
                            textLength = "".length
                            width = '\u000f'
                            position = -1
                        }
                    }
                    // Chunks from the second sequence use key 56.
                    mask = 56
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
                // A one-character chunk is flipped with 0x53 before decoding.
                cs[0] = (cs[0].code xor 0x53).toChar()
            }
            return cs
        }

        // XOR-decodes a chunk with the given key and a position-dependent mask
        private fun decodeString(i: Int, cs: CharArray): String {
            // Each character is XORed in place with key ^ mask[pos % 7]; with key 87 the first
            // character uses 87 ^ 37 = 114.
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
                    0 -> 37
                    1 -> 51
                    2 -> 103
                    3 -> 112
                    4 -> 86
                    5 -> 125
                    else -> 83
                }
                target[idx] = (ch.code xor (keyValue xor mask)).toChar()
                pos++
            }
        }
    }
}
