/*
 * Reads and writes StopAction as a one-element structure whose descriptor names come from STRINGS.
 * STRINGS is unmasked when the object initializes. deserialize fills one nullable string and a
 * bitmask and passes both to the StopAction constructor, while serialize hands the value to
 * StopAction.writeSelf.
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

object StopActionSerializer : HJ<StopAction> {
    // Element and class names, stored masked
    private val STRINGS = decodeStrings()

    /**
     * The count of 1 matches the single Il.b from a() and index 0, the only index that deserialize
     * handles.
     */
    override val descriptor: GB = H5(STRINGS[0], this, 1).apply {
        a(STRINGS[3], false)
    }

    override fun b(): Array<Gj<*>> = HK.a(this)

    override fun a(): Array<Gj<*>> {
        return arrayOf(Il.b)
    }

    private fun String.toMaskedChars(): CharArray {
        val data: CharArray = toCharArray()
        if (data.size < 2) {
            // A one-char chunk is XORed with 'v' here, in addition to the per-position mask in
            // decodeString.
            data[0] = (data[0].code xor 'v'.code).toChar()
        }
        return data
    }

    private fun decodeString(k: Int, data: CharArray): String {
        val len = data.size
        var i = 0
        while (i < len) {
            val c = data[i]
            val m2 = when (i % 7) {
                // The mask value depends on i % 7 and is XORed with k before it is applied to the
                // char, so position 7 reuses the value for position 0.
                0 -> 85
                1 -> 37
                2 -> 127
                3 -> 37
                4 -> 61
                5 -> 94
                else -> 'v'.code
            }
            val m3 = k xor m2
            data[i] = (c.code xor m3).toChar()
            ++i
            if (i >= len) break
        }

        return String(data).intern()
    }

    // Each entry is its length char followed by its chars; the first entry's length is passed separately.
    private fun decodeChunks(result: ArrayList<String>, blob: String, firstLength: Char, k: Int) {
        var length = firstLength.code
        var start = 0
        while (true) {
            // For example, with firstLength 10, the first chunk is blob[0..9]. blob[10] gives the
            // next length, and reading stops once start reaches the blob's end.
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
        decodeChunks(result, "", '\n', 75)
        // These entries follow the first call's entries in STRINGS, which is why descriptor can
        // index up to 3.
        decodeChunks(result, "", '\u0002', 20)

        return result.toTypedArray<String>()
    }

    override fun deserialize(decoder: Hd): StopAction {
        val strings = SerializableBase.getDecodedStrings()
        var bitMask0 = 0
        var builderSerialized_0: String? = null

        val compositeDecoder = decoder.e(descriptor)
        val string = strings

        val sequential = compositeDecoder.b()
        if (sequential) {
            // the decoder delivers all elements in order
            builderSerialized_0 = compositeDecoder.i(descriptor, 0)
            // Int.MAX_VALUE marks every field as present. In the loop path, reading index 0 sets
            // only bit 0, which gives 1.
            bitMask0 = Int.MAX_VALUE
        }
        if (!sequential || string != null) {
            loop@ while (true) {
                when (val index = compositeDecoder.b(descriptor)) {
                    0 -> {
                        builderSerialized_0 = compositeDecoder.i(descriptor, 0)
                        bitMask0 = bitMask0 or 0x00000001
                    }

                    -1 -> break@loop
                    else -> throw bo(index)
                }
                // With a non-null string, the loop handles one index and leaves. With a null
                // string, it repeats until index -1, and any index other than 0 or -1 is thrown
                // through bo.
                if (string == null) continue@loop
                break@loop
            }
        }
        compositeDecoder.a(descriptor)

        return StopAction(bitMask0, builderSerialized_0, null)
    }

    override fun serialize(encoder: Hf, value: StopAction) {

        val compositeEncoder = encoder.b(descriptor)
        // writeSelf runs between encoder.b and compositeEncoder.a with the same descriptor, so the
        // descriptor here must match the one deserialize uses.
        StopAction.writeSelf(value, compositeEncoder, descriptor)
        compositeEncoder.a(descriptor)
    }
}
