/*
 * Exposes a client's stored entries as an ItemSource: each read of items fetches one object from
 * the client's node under a fixed key and parses it. The size property passes straight through to
 * the client.
 */
package com.jetbrains.toolbox

@Suppress("SpellCheckingInspection")
class RemoteItemSource(private val client: ProductInfo2) : ItemSource {
    override val items: List<AlgorithmValue>
        get() =
            readEntries(toObject(client.ensureNode().getObject(cacheKey)))

    override val size get() = client.size

    companion object {
        /**
         * Decoded once when the companion loads, so every items read looks up the same key.
         */
        private val cacheKey = decode(7, toKeyChars(""))

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 61
                    1 -> 116
                    2 -> 45
                    3 -> 121
                    4 -> 70
                    5 -> 38
                    else -> 58
                }
                // Index 8 has mask 116 (8 % 7 = 1), so with key 7 that char is XORed with 7 xor
                // 116 = 115. Decoding the result again with the same key gives back the input.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
