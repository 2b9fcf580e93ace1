/*
 * EntryPair holds a product ChannelLocation, a channel ItemId and an optional ItemGroup, and
 * describe() turns the first two into text using a private string table. The companion decodes
 * that table once, when the companion is initialized, before any describe() call can read it.
 * Decoding XORs each character with a seven-entry cycle that is combined with a key chosen per
 * source.
 */
package com.jetbrains.toolbox

class EntryPair(
    val product: ChannelLocation,
    val channel: ItemId,
    val group: ItemGroup?,
) {
    /**
     * Reads strings[0] and strings[3], so the table must have at least four filled entries; group
     * is not part of the text.
     */
    fun describe() = "${strings[0]}${product.channelId}${strings[3]}${channel.serialized}}"

    companion object {
        /**
         * Copies the segment into a new array, which decode then overwrites in place; only a
         * one-character segment gets this extra XOR with 0x29 first.
         */
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(0x29).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Character i is XORed with the cycle entry for i % 7, XORed with key; for
                // example, index 9 uses the entry for 9 % 7 = 2, which is 0x01.
                chars[i] = chars[i].code.xor(when(i % 7) {
                    0 -> 0x22
                    1 -> 0x5a
                    2 -> 0x01
                    3 -> 0x20
                    4 -> 0x16
                    5 -> 0x37
                    else -> 0x29
                } xor key).toChar()
            }
            return String(chars).intern()
        }

        // Decoded string table, read from two length-prefixed sources
        private val strings = run {
            val N = 4
            val result = Array<String?>(N) { null }
            var i = 0
            var s = ""
            var p = -1
            var j = s.length
            var e = 16
            loop1@while (true) {
                var n = 94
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
                                    s = ""
                                    j = s.length
                                    e = 7
                                    p = -1
                                }
                            }
                        }
                    }
                    n = 0x6c
                    end = 0
                }
            }
            result
        }

    }
}
