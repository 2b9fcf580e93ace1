/*
 * StampedValue ties a string value to an ItemId channel and an Instant. equals, hashCode and
 * toString are all built from those three fields in declaration order. toString labels the fields
 * with entries 2, 3 and 1 of a six-entry table. The companion decodes that table once from two
 * length-prefixed sources: the first with key 7, the second with 0x78.
 */
package com.jetbrains.toolbox

import java.time.Instant

class StampedValue(
    val value: String,
    val channel: ItemId,
    val timestamp: Instant,
) {
    override fun toString(): String {
        return "${strings[2]}${value}${strings[3]}${channel}${strings[1]}${timestamp}"
    }

    override fun hashCode(): Int {
        // Folds value, channel and timestamp with the usual multiplier of 31; instances that are
        // equal get equal hashes because equals checks the same three fields.
        return (value.hashCode().times(31)+channel.hashCode()).times(31)+timestamp.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return this===other||(other is StampedValue&&value==other.value&&channel==other.channel&&timestamp==other.timestamp)
    }

    companion object {
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(0x78).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = chars[i].code.xor(when(i % 7) {
                    0 -> 0x03
                    1 -> 0x27
                    2 -> 0x12
                    3 -> 0x20
                    4 -> 0x53
                    5 -> 0x3b
                    else -> 0x78
                } xor key).toChar()
            }
            return String(chars).intern()
        }

        // Decoded string table, read from two length-prefixed sources
        private val strings = run {
            val N = 6
            val result = Array<String?>(N) { null }
            var i = 0
            var s = ""
            var p = -1
            var j = s.length
            var e = 9
            loop1@while (true) {
                // This is reset on every continue@loop1, so every segment of the first source is
                // decoded with key 7.
                var n = 7
                var end = -1
                while (true) {
                    val t = ++p
                    val s0 = s.substring(t, t + e)
                    val s1 = decode(n, toXorChars(s0))
                    when (end) {
                        0 -> {
                            result[i++] = s1
                            p += e
                            if (p >= j) break@loop1
                            e = s[p].code
                        }
                        else -> {
                            result[i++] = s1
                            p += e
                            when {
                                p < j -> {
                                    e = s[p].code
                                    continue@loop1
                                }
                                else -> {
                                    // Here the first source is used up. The second source starts
                                    // at index 0 with a fixed first length of 4, and leaving this
                                    // branch sets n to 0x78 and end to 0, so its segments go
                                    // through the end = 0 branch until that source also runs out.
                                    s = ""
                                    j = s.length
                                    e = 4
                                    p = -1
                                }
                            }
                        }
                    }
                    n = 0x78
                    end = 0
                }
            }
            result
        }

    }
}
