/*
 * Converts UpdateFilter to and from serialized form as a structure of four elements. serialize
 * gets an output from encoder.b, lets UpdateFilter.write fill it, then calls output.a. deserialize
 * reads elements 0 to 3 into locals and records which ones arrived in a bit mask. It then passes
 * the mask and values to the UpdateFilter constructor. a() lists one serializer per element in
 * index order. descriptor builds the structure and element names from a strings table that this
 * file's own unpackStrings, maskChars and decodeString decode.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Il

object ResponseSerializer : HJ<UpdateFilter>
{
    override fun serialize(encoder: Hf, obj: UpdateFilter)
    {
        val serialDesc = descriptor
        val output = encoder.b(serialDesc)
        UpdateFilter.write(obj, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: Hd): UpdateFilter
    {
        val serialDesc = descriptor
        // Bit n set means element n was read, and UpdateFilter receives this mask next to values
        // that may still be null.
        var bitMask0 = 0
        var local0_0: String? = null
        var local0_1: ProductInfo3? = null
        var local0_2: ChannelOrder? = null
        var local0_3: List<String>? = null
        val input = decoder.e(serialDesc)
        // When input.b() is true, the elements are read once in the fixed order 0 to 3. The mask
        // is then set to Int.MAX_VALUE, marking every element present.
        if (input.b())
        {
            local0_0 = input.b(serialDesc, 0, Il.b) as String?
            local0_1 = input.a(serialDesc, 1, ProductInfoSerializer) as ProductInfo3?
            local0_2 = input.b(serialDesc, 2, ChannelOrderSerializer) as ChannelOrder?
            local0_3 = input.a(serialDesc, 3, Hj(Il.b)) as List<String>?
            bitMask0 = Int.MAX_VALUE
        } else
        {
            var loop = true
            while (loop)
            {
                // Otherwise indices come in any order, and each read is given the previous value.
                // Each index sets its own bit, -1 ends the loop and any other index throws
                // bo(index). For example, indices 2, 0, -1 leave bitMask0 = 5.
                val index = input.b(serialDesc)
                when (index)
                {
                    0 ->
                    {
                        local0_0 = input.b(serialDesc, 0, Il.b, local0_0) as String?
                        bitMask0 = bitMask0 or 1
                    }
                    1 ->
                    {
                        local0_1 = input.a(serialDesc, 1, ProductInfoSerializer, local0_1) as ProductInfo3?
                        bitMask0 = bitMask0 or 2
                    }
                    2 ->
                    {
                        local0_2 = input.b(serialDesc, 2, ChannelOrderSerializer, local0_2) as ChannelOrder?
                        bitMask0 = bitMask0 or 4
                    }
                    3 ->
                    {
                        local0_3 = input.a(serialDesc, 3, Hj(Il.b), local0_3) as List<String>?
                        bitMask0 = bitMask0 or 8
                    }
                    -1 -> loop = false
                    else -> throw bo(index)
                }
            }
        }
        input.a(serialDesc)
        return UpdateFilter(bitMask0, local0_0, local0_1, local0_2, local0_3, null)
    }

    override fun a(): Array<Gj<*>>
    {
        // Entries follow element indices 0 to 3 as used in deserialize. Elements 0 and 2, the two
        // read through input.b, are the ones wrapped with Gx.a.
        return arrayOf(Gx.a(Il.b), ProductInfoSerializer, Gx.a(ChannelOrderSerializer), Hj(Il.b))
    }

    override fun b(): Array<Gj<*>>
    {
        return HK.a(this)
    }

    /**
     * Must stay above descriptor, because object properties initialize in declaration order and
     * the descriptor block reads strings[1] to strings[5].
     */
    private val strings: Array<String> = unpackStrings(8, arrayOf("", ""), intArrayOf(7, 5), intArrayOf(112, 88))

    override val descriptor: GB = run {
        // H5 gets the name at strings[5], this serializer and the element count 4. The four h.a
        // calls then add one element name each, with true.
        val h = H5(strings[5], this, 4)
        h.a(strings[3], true)
        h.a(strings[1], true)
        h.a(strings[4], true)
        h.a(strings[2], true)
        h
    }
}

// Each blob holds encoded entries; after the first one, every entry is preceded by its length.
private fun unpackStrings(count: Int, blobs: Array<String>, firstLengths: IntArray, keys: IntArray): Array<String>
{
    val result = arrayOfNulls<String>(count)
    var next = 0
    for (part in blobs.indices)
    {
        val blob = blobs[part]
        var chunkLength = firstLengths[part]
        var offset = 0
        while (true)
        {
            // next runs on across both blobs, so all eight slots are filled in blob order.
            result[next++] = decodeString(keys[part], maskChars(blob.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= blob.length)
            {
                break
            }
            chunkLength = blob[offset].code
            offset++
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun maskChars(text: String): CharArray
{
    val chars = text.toCharArray()
    // Only one-character chunks change here, by XOR with 0x1d, and this file's mask values differ
    // from those in FeedItem.kt.
    if (chars.size < 2)
    {
        chars[0] = (chars[0].code xor 0x1d).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String
{
    for (index in chars.indices)
    {
        // Index 10 gives 10 % 7 = 3 and mask 118, so with key 112 that char is XORed with 112 xor
        // 118 = 6.
        val mask = when (index % 7)
        {
            0 -> 116
            1 -> 67
            2 -> 121
            3 -> 118
            4 -> 11
            5 -> 117
            else -> 29
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interned, so equal decoded names share one String instance.
    return String(chars).intern()
}
