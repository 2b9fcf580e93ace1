/*
 * Serializer for ItemList2 with a single element, index 0, holding a list of LaunchRecord through
 * CacheEntrySerializer. serialize opens a structure on the encoder, delegates the field write to
 * ItemList2.writeSelf, and then ends the structure. deserialize reads the element into a local and
 * records it in a seen bit mask. It passes both to the ItemList2 constructor that checks the mask.
 * init builds the string table and then the descriptor from it, and both methods read that
 * descriptor.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj

object ItemListSerializer : HJ<ItemList2> {
    private val strings: Array<String>
    override val descriptor: GB

    override fun typeParametersSerializers(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun serialize(encoder: Hf, value: ItemList2) {
        val desc = descriptor
        val output: Hb = encoder.b(desc)
        ItemList2.writeSelf(value, output, desc)
        output.a(desc)
    }

    override fun deserialize(decoder: Hd): ItemList2 {
        val desc = descriptor
        // seen gets one bit per element read; ItemList2 rejects a value without bit 0.
        var seen = 0
        val key = AppDescriptor.getKey()
        var items: List<LaunchRecord>? = null
        val input: G9 = decoder.e(desc)
        decoding@ do {
            // When input.b() is true, the element is read directly and seen is set to all bits;
            // with a non-null key, the index loop is then skipped.
            if (input.b()) {
                items = input.a(desc, 0, Hj(CacheEntrySerializer)) as List<LaunchRecord>?
                seen = Integer.MAX_VALUE
                if (key != null) {
                    break@decoding
                }
            }
            while (true) {
                // input.b(desc) returns -1 to end the structure and 0 for the list; any other
                // index throws bo.
                val index = input.b(desc)
                when (index) {
                    -1 -> break
                    0 -> {
                        items = input.a(desc, 0, Hj(CacheEntrySerializer), items) as List<LaunchRecord>?
                        seen = seen or 1
                        // Without a key, the loop ends after the first list element rather than
                        // waiting for -1.
                        if (key == null) {
                            break
                        }
                    }
                    else -> throw bo(index)
                }
            }
        } while (false)
        // The structure is ended on every path that does not throw, before the object is built.
        input.a(desc)
        return ItemList2(seen, items, null)
    }

    override fun childSerializers(): Array<Gj<*>> {
        // One child serializer, in the same position as the descriptor's single element.
        return arrayOf(Hj(CacheEntrySerializer) as Gj<Any?>)
    }

    /**
     * Decodes the length-prefixed segments of [block] into [target], starting at [start].
     * Returns the next free index of [target].
     */
    private fun decodeBlock(block: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
        var next = start
        var length = firstLength.code
        var cursor = -1
        while (true) {
            cursor++
            target[next++] = decode(key, toMaskedChars(block.substring(cursor, cursor + length)))
            cursor += length
            if (cursor >= block.length) {
                return next
            }
            length = block[cursor].code
        }
    }

    private fun toMaskedChars(segment: String): CharArray {
        val chars = segment.toCharArray()
        // A one-char segment gets an extra XOR with 0xc here, so this table uses masks different
        // from ItemList2's.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xc).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Same 7-position cycle with its own mask set; index 3 uses 32, XORed with key.
            val mask = when (index % 7) {
                0 -> 89
                1 -> 43
                2 -> 78
                3 -> 32
                4 -> 30
                5 -> 85
                else -> 12
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    init {
        // Five slots filled by two blocks; the second starts at the count the first returned.
        val decoded = arrayOfNulls<String>(5)
        val count = decodeBlock("", '\u001a', 13, decoded, 0)
        decodeBlock("", '\u0007', 84, decoded, count)
        strings = decoded as Array<String>
        // The descriptor is named by strings[0] and declares 1 element, which the next call adds
        // under the name strings[1] with flag false.
        val builder = H5(strings[0], this, 1)
        builder.a(strings[1], false)
        descriptor = builder
    }
}
