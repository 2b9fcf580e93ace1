/*
 * Reads and writes SkipUpdateAction as a two-element structure described by descriptor, whose
 * names come from STRINGS. STRINGS is built once, when the object initializes, by cutting
 * length-prefixed chunks and XOR-unmasking each one. deserialize collects two nullable strings and
 * a bitmask of which were read, then builds the value; serialize delegates to
 * SkipUpdateAction.writeSelf.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

object SkipUpdateActionSerializer : HJ<SkipUpdateAction> {
    // Element and class names, stored masked
    private val STRINGS = decodeStrings()

    /**
     * The element count of 2 matches the two Il.b entries returned by a() and the indices 0 and 1
     * that deserialize accepts.
     */
    override val descriptor: GB = H5(STRINGS[5], this, 2).apply {
        a(STRINGS[0], false)
        a(STRINGS[4], false)
    }

    override fun b(): Array<Gj<*>> = HK.a(this)

    override fun a(): Array<Gj<*>> {
        return arrayOf(Il.b, Il.b)
    }

    private fun String.toMaskedChars(): CharArray {
        val data: CharArray = toCharArray()
        if (data.size < 2) {
            // Only a one-char chunk gets this extra XOR with 'w' before the position mask in
            // decodeString.
            data[0] = (data[0].code xor 'w'.code).toChar()
        }
        return data
    }

    private fun decodeString(k: Int, data: CharArray): String {
        val len = data.size
        var i = 0
        while (i < len) {
            val c = data[i]
            val m2 = when (i % 7) {
                0 -> (',').code
                1 -> ('9').code
                2 -> ('d').code
                3 -> ('0').code
                4 -> ('\u0015').code
                5 -> ('e').code
                else -> 'w'.code
            }
            // Each char is XORed with k and with one of seven values chosen by i % 7, so i = 8
            // reuses the value for i = 1. Because XOR undoes itself, the same k and cycle both
            // mask and unmask.
            val m3 = k xor m2
            data[i] = (c.code xor m3).toChar()
            ++i
            if (i >= len) break
        }

        return String(data).intern()
    }

    // Each entry is its length char followed by its chars; the first entry's length is passed separately.
    private fun decodeChunks(result: ArrayList<String>, blob: String, firstLength: Char, k: Int) {
        // For example, with firstLength 3 and a six-char blob, chars 0..2 are read first. blob[3]
        // then gives the next length, say 2, chars 4..5 are read, and the loop stops when start
        // reaches 6.
        var length = firstLength.code
        var start = 0
        while (true) {
            result.add(decodeString(k, blob.substring(start, start + length).toMaskedChars()))
            start += length
            if (start >= blob.length) break
            length = blob[start].code
            start++
        }
    }

    @Suppress("UNUSED")
    private fun decodeStrings(): Array<String> {
        val result = ArrayList<String>(0)
        decodeChunks(result, "", '\u0007', 4)
        // Entries from this call are appended after those of the first call, so STRINGS indices
        // count across both calls.
        decodeChunks(result, "", '\u0007', 125)

        return result.toTypedArray<String>()
    }


    override fun deserialize(decoder: Hd): SkipUpdateAction {
        val strings = SerializableBase.getDecodedStrings()
        var bitMask0 = 0
        var builderSerialized_0: String? = null
        var builderSerialized_1: String? = null

        val compositeDecoder = decoder.e(descriptor)
        val string = strings

        val sequential = compositeDecoder.b()
        if (sequential) {
            // the decoder delivers all elements in order
            builderSerialized_0 = compositeDecoder.i(descriptor, 0)
            builderSerialized_1 = compositeDecoder.i(descriptor, 1)
            // This marks every field as present. In the loop path, reading only element 1 would
            // leave bitMask0 at 2.
            bitMask0 = Int.MAX_VALUE
        }
        if (!sequential || string != null) {
            loop@ while (true) {
                when (val index = compositeDecoder.b(descriptor)) {
                    0 -> {
                        builderSerialized_0 = compositeDecoder.i(descriptor, 0)
                        bitMask0 = bitMask0 or 0x00000001
                        // With a non-null string, index 0 also reads element 1 straight away and
                        // the loop then exits. With a null string, the loop keeps going until
                        // index -1.
                        if (string == null) continue@loop
                        builderSerialized_1 = compositeDecoder.i(descriptor, 1)
                        bitMask0 = bitMask0 or 0x00000002
                    }

                    1 -> {
                        builderSerialized_1 = compositeDecoder.i(descriptor, 1)
                        bitMask0 = bitMask0 or 0x00000002
                    }

                    -1 -> break@loop
                    else -> throw bo(index)
                }
                if (string == null) continue@loop
                break@loop
            }
        }
        compositeDecoder.a(descriptor)

        return SkipUpdateAction(bitMask0, builderSerialized_0, builderSerialized_1, null)
    }

    override fun serialize(encoder: Hf, value: SkipUpdateAction) {

        val compositeEncoder = encoder.b(descriptor)
        // writeSelf runs between encoder.b and compositeEncoder.a, and both receive the same
        // descriptor.
        SkipUpdateAction.writeSelf(value, compositeEncoder, descriptor)
        compositeEncoder.a(descriptor)
    }
}
