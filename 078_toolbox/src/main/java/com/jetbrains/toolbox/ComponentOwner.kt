/*
 * Groups a channel installation, a product item and an optional patch set, and builds a
 * description from the channel id and the serialized product. The description's fixed text comes
 * from a four-slot companion table filled once on first use: unpack cuts each source into parts,
 * prepare adjusts single-character parts, and decode turns each part into an interned string.
 */
package com.jetbrains.toolbox

class ComponentOwner {
    constructor(channel: ChannelInstallation, product: Item, patchSet: PatchSet?) {
        this.channel = channel
        this.product = product
        this.patchSet = patchSet
    }

    fun describe(): String {
        // Joins table slots 1 and 0 around the channel id and the serialized product, then appends
        // a literal closing brace after the product.
        return "${strings[1]}${channel.getChannelId()}${strings[0]}${product.serialize()}}"
    }

    companion object {
        private val strings: Array<String?> = arrayOfNulls<String>(4).also { result ->
            val next = unpack("", 2, 93, result, 0)
            // The second call starts at the index the first one returned, so both sources fill one
            // table in order without overwriting each other.
            unpack("", 7, 18, result, next)
        }

        // Splits a packed string into length-prefixed parts and decodes each part with the given key
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                into[count++] = decode(key, prepare(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return count
                }
                length = packed[pos].code
                pos++
            }
        }

        private fun prepare(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x64).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 79
                    1 -> 41
                    2 -> 109
                    3 -> 77
                    4 -> 105
                    5 -> 68
                    else -> 100
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    val channel: ChannelInstallation
    val patchSet: PatchSet?
    val product: Item
}
