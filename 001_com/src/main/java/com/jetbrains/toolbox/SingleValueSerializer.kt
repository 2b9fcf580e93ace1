/*
 * Reads and writes a SingleValue that holds one nullable string, stored as a structure with a
 * single element at index 0. serialize opens the structure, lets SingleValue's companion write the
 * field and then closes it. deserialize collects the string together with a bitmask of the fields
 * it saw and passes both to the SingleValue constructor.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Il

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object SingleValueSerializer : HJ<SingleValue> {

    private val strings = decodeStrings(
        5, arrayOf("", ""), intArrayOf(7, 8), intArrayOf(1, 125), 0x1a,
        intArrayOf(18, 9, 94, 113, 39, 96, 26)
    )

    /**
     * The count of 1 given here matches the single child serializer and the one index that
     * deserialize accepts.
     */
    override val descriptor: GB = H5(strings[2], this, 1).also { serialDescriptor ->
        serialDescriptor.a(strings[3], false)
    }

    override fun childSerializers(): Array<Gj<*>> {
        return arrayOf(
            Il.b
        )
    }

    override fun serialize(encoder: Hf, value: SingleValue) {
        // The structure opened here is closed with the same descriptor only after SingleValue has
        // written its fields.
        val structureEncoder = encoder.b(descriptor)
        SingleValue.serialize(value, structureEncoder, descriptor)
        structureEncoder.a(this.descriptor)
    }

    override fun deserialize(decoder: Hd): SingleValue {
        val guard = Guard.getStringCache()
        var string: String? = null
        // Bit 0x1 records that index 0 was read; Int.MAX_VALUE sets every bit when the string is
        // read directly.
        var seen = 0
        val beginStructure = decoder.e(descriptor)
        // A decoder that reads the elements in order skips the index loop.
        var decodedInOrder = false
        // When this check passes, the string is read at once, but the index loop still runs if a
        // string cache exists.
        if (beginStructure.b()) {
            string = beginStructure.i(descriptor, 0)
            seen = Int.MAX_VALUE
            decodedInOrder = guard == null
        }
        if (!decodedInOrder) {
            loop@ while (true) {
                when (val decodeElementIndex = beginStructure.b(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        seen = seen or 0x1
                        string = beginStructure.i(descriptor, 0)
                        // With a cache present, the loop stops right after the string instead of
                        // waiting for -1.
                        if (guard != null) break@loop
                    }
                    else -> throw bo(decodeElementIndex)
                }
            }
        }
        beginStructure.a(descriptor)
        return SingleValue(seen, string, null)
    }

    // Decodes a string table stored as xor-encoded blocks; every entry after the first of a block
    // is preceded by its length.
    private fun decodeStrings(
        count: Int,
        blocks: Array<String>,
        firstLengths: IntArray,
        keys: IntArray,
        shortMask: Int,
        mask: IntArray
    ): Array<String> {
        // Decodes the same way as in InstalledTool: a length-prefixed run of entries per block,
        // each xored with the block key and a seven-value mask.
        val result = arrayOfNulls<String>(count)
        var index = 0
        for (block in blocks.indices) {
            val data = blocks[block]
            var length = firstLengths[block]
            var position = 0
            while (true) {
                val chars = data.substring(position, position + length).toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor shortMask).toChar()
                }
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (keys[block] xor mask[i % 7])).toChar()
                }
                result[index++] = String(chars).intern()
                position += length
                if (position >= data.length) break
                length = data[position].code
                position++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }
}
