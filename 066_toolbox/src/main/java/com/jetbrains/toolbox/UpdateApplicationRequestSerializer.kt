/*
 * Reads and writes UpdateApplicationRequest as a two-element structure described by descriptor,
 * whose names come from STRINGS. STRINGS is filled once, at object initialization, by cutting
 * length-prefixed chunks from two blobs and XOR-unmasking each one. deserialize collects two
 * nullable strings and a bitmask of which were read and passes them to the constructor, while
 * serialize hands the value to UpdateApplicationRequest.writeSelf.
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

object UpdateApplicationRequestSerializer : HJ<UpdateApplicationRequest> {
    // Element and class names, stored masked
    private val STRINGS = decodeStrings()

    /**
     * The count of 2 lines up with the two Il.b entries from a() and with the indices 0 and 1
     * handled in deserialize.
     */
    override val descriptor: GB = H5(STRINGS[2], this, 2).apply {
        a(STRINGS[1], false)
        a(STRINGS[3], false)
    }

    override fun b(): Array<Gj<*>> = HK.a(this)

    override fun a(): Array<Gj<*>> {
        return arrayOf(Il.b, Il.b)
    }

    private fun String.toMaskedChars(): CharArray {
        val data: CharArray = toCharArray()
        if (data.size < 2) {
            // A one-char chunk is XORed with '~' here, on top of the per-position mask in
            // decodeString.
            data[0] = (data[0].code xor '~'.code).toChar()
        }
        return data
    }

    private fun decodeString(k: Int, data: CharArray): String {
        val len = data.size
        var i = 0
        while (i < len) {
            val c = data[i]
            val m2 = when (i % 7) {
                0 -> byteArrayOf(122)[0].toInt()
                1 -> byteArrayOf(95)[0].toInt()
                2 -> byteArrayOf(87)[0].toInt()
                3 -> byteArrayOf(82)[0].toInt()
                4 -> byteArrayOf(96)[0].toInt()
                5 -> byteArrayOf(83)[0].toInt()
                else -> byteArrayOf(126)[0].toInt()
            }
            // The position value, chosen by i % 7 from a seven-entry cycle, is combined with k
            // first and then XORed into the char. Positions 0 and 7 therefore share a mask.
            val m3 = k xor m2
            data[i] = (c.code xor m3).toChar()
            ++i
            if (i >= len) break
        }

        return String(data).intern()
    }

    // Each entry is its length char followed by its chars; the first entry's length is passed separately.
    private fun decodeChunks(result: ArrayList<String>, blob: String, firstLength: Char, k: Int) {
        // For example, with firstLength 7, chars 0..6 form the first entry. The char at 7 then
        // gives the next entry's length, and the entry starts at 8.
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
        decodeChunks(result, "", '\u0007', 30)
        // This call appends after the first call's output, so STRINGS indices count across both
        // calls in sequence.
        decodeChunks(result, "", '\u0007', 45)

        return result.toTypedArray<String>()
    }

    override fun deserialize(decoder: Hd): UpdateApplicationRequest {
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
            // Every bit is set on this path. In the loop path, the two bits are set one at a time,
            // so reading only element 1 yields 2.
            bitMask0 = Int.MAX_VALUE
        }
        if (!sequential || string != null) {
            loop@ while (true) {
                when (val index = compositeDecoder.b(descriptor)) {
                    0 -> {
                        builderSerialized_0 = compositeDecoder.i(descriptor, 0)
                        bitMask0 = bitMask0 or 0x00000001
                        // A null string sends control back for the next index. Otherwise, element
                        // 1 is read straight away and the loop exits after this one pass.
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
                // A non-null string limits the loop to one index. A null string repeats it until
                // index -1, and any index other than 0, 1 or -1 is thrown through bo.
                if (string == null) continue@loop
                break@loop
            }
        }
        compositeDecoder.a(descriptor)

        return UpdateApplicationRequest(bitMask0, builderSerialized_0, builderSerialized_1, null)
    }

    override fun serialize(encoder: Hf, value: UpdateApplicationRequest) {

        val compositeEncoder = encoder.b(descriptor)
        // writeSelf runs between encoder.b and compositeEncoder.a with the same descriptor.
        UpdateApplicationRequest.writeSelf(value, compositeEncoder, descriptor)
        compositeEncoder.a(descriptor)
    }
}
