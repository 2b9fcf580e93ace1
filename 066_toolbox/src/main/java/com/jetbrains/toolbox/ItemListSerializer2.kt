/*
 * Converts ItemList to and from an encoded form with a single element at index 0, whose value is
 * handled by Hj(ItemSerializer4). serialize hands the encoder-side handle to ItemList.writeSelf.
 * deserialize either reads the element in one pass or walks indices until -1, records which ones
 * arrived in a bitmask, and passes that bitmask to the ItemList constructor. Both directions use
 * the descriptor built once in init, from names recovered by unpack, unmask and decode.
 */
package com.jetbrains.toolbox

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
import com.jetbrains.toolbox.serialization.ItemSerializer4

object ItemListSerializer2 : HJ<ItemList> {
    private val strings: Array<String>

    override val descriptor: GB

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun serialize(encoder: Hf, value: ItemList) {
        val descriptor: GB = ItemListSerializer2.descriptor
        val output: Hb = encoder.b(descriptor)
        ItemList.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hd): ItemList {
        val descriptor: GB = ItemListSerializer2.descriptor
        // Bit 0 records that element 0 arrived. The one-pass branch sets Int.MAX_VALUE instead,
        // because there every element is read.
        var mask = 0
        var local2: MutableList<*>? = null
        var input: G9 = decoder.e(descriptor)
        if (input.b()) {
            local2 = input.a(descriptor, 0, Hj(ItemSerializer4)) as MutableList<*>?
            mask = Int.MAX_VALUE
        } else {
            loop0@
            while (true) {
                val index = input.b(descriptor)
                when (index) {
                    -1 -> break@loop0
                    0 ->
                        {
                            // The earlier local2 goes back into the read call, so a repeated index
                            // 0 receives the value read before it.
                            local2 = input.a(descriptor, 0, Hj(ItemSerializer4), local2) as MutableList<*>?
                            mask = mask or 1
                        }
                    else -> throw bo(index)
                }
            }
        }
        input.a(descriptor)
        return ItemList(mask, local2, null)
    }

    override fun a(): Array<Gj<*>> {
        // The single entry lines up with element 0 and uses the same Hj(ItemSerializer4) that
        // deserialize passes.
        return arrayOf(Hj(ItemSerializer4))
    }

    // Reads one packed segment: each entry is preceded by its length, except the first one
    private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var pos = 0
        while (true) {
            out[count++] = decode(key, unmask(data.substring(pos, pos + length)))
            pos += length
            if (pos >= data.length) {
                return count
            }
            length = data[pos].code
            pos++
        }
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x78).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 40
                1 -> 73
                2 -> 122
                3 -> 51
                4 -> 3
                5 -> 1
                else -> 120
            }
            // Each char is XORed with key xor salt, and the salt repeats every 7 positions. For
            // example, with key 88 at index 9, 9 % 7 = 2 gives salt 122, and 88 xor 122 = 34 is
            // applied.
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }

    init {
        // Serial and element names are stored in two masked segments
        val table = arrayOfNulls<String>(5)
        // unpack returns the next free slot, so the second segment fills the table right after the
        // first.
        val count = unpack("", 7, 88, table, 0)
        unpack("", 5, 107, table, count)
        @Suppress("UNCHECKED_CAST")
        strings = table as Array<String>
        // The count 1 matches the single a call below and the single index that deserialize
        // accepts.
        val generated = H5(strings[4], this, 1)
        generated.a(strings[1], false)
        descriptor = generated
    }
}
