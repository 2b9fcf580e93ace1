/*
 * Converts NameList2 to and from a one-element structure whose element is read with Hj(Il.b).
 * serialize lets NameList2.writeSelf write the element between encoder.b(descriptor) and
 * output.a(descriptor). deserialize either reads element 0 in one call or loops over the returned
 * indices, passing the earlier values back in. It then hands the values and a bitmask to
 * NameList2's three-argument constructor. The strings array is declared before descriptor, so it
 * is filled before the descriptor uses its names.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Hj
import c.b.d.Il

object ItemListSerializer2 : HJ<NameList2> {
    // Serial names are stored encrypted and decoded once at class initialisation.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        // Uses the same chunked decoding as the other serializers, with five slots, keys 67 then
        // 37, and starting chunk lengths 7 then 26.
        val decoded = arrayOfNulls<String>(5)
        var count = 0
        var encoded = ""
        var length = "".length
        var chunkLength = 7
        var position = -1
        var cryptKey = 67
        var secondPart = false
        while (true) {
            position++
            decoded[count++] = decryptString(cryptKey, prepareKey(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = encoded[position].code
            } else if (!secondPart) {
                encoded = ""
                length = "".length
                chunkLength = 26
                position = -1
                cryptKey = 37
                secondPart = true
            } else {
                break
            }
        }
        decoded as Array<String>
    }

    /**
     * Named by strings[3], with one element, strings[2], at index 0; flags bit 1 records that
     * index.
     */
    override val descriptor: GB = H5(strings[3], this, 1).apply {
        a(strings[2], true)
    }

    /**
     * Its single entry matches the Hj(Il.b) used when reading element 0.
     */
    override fun a(): Array<Gj<*>> = arrayOf(Hj(Il.b))

    override fun serialize(encoder: Hf, value: NameList2) {
        val output = encoder.b(descriptor)
        NameList2.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hd): NameList2 {
        val key = AppDescriptor.getKey()
        var flags = 0
        var values: List<String>? = null

        val compositeDecoder = decoder.e(descriptor)

        val sequential = compositeDecoder.b()
        // When this is true, element 0 is read directly and flags becomes Int.MAX_VALUE, which
        // includes bit 1.
        if (sequential) {
            values = compositeDecoder.a(descriptor, 0, Hj(Il.b)) as List<String>
            flags = Int.MAX_VALUE
        }
        // Without the key, decoding goes on element by element and stops after the first one.
        if (!sequential || key == null) {
            while (true) {
                val index = compositeDecoder.b(descriptor)
                // -1 ends the loop; any index other than 0 throws bo(index).
                when (index) {
                    -1 -> break
                    0 -> {
                        // The values read earlier, or null on the first read, go back in as the
                        // last argument.
                        values = compositeDecoder.a(descriptor, 0, Hj(Il.b), values) as List<String>
                        flags = flags or 1
                        if (key == null) break
                    }
                    else -> throw bo(index)
                }
            }
        }

        compositeDecoder.a(descriptor)
        // flags is 0 if index 0 never came, 1 after the loop read it, and Int.MAX_VALUE after the
        // one-call read.
        return NameList2(flags, values, null)
    }

    /**
     * One-char chunks here are XORed with 0x75.
     */
    private fun prepareKey(encryptedText: String): CharArray {
        val key = encryptedText.toCharArray()
        if (key.size < 2) key[0] = (key[0].code xor 0x75).toChar()
        return key
    }

    /**
     * Uses the same scheme with this class's mask cycle; for example, index 3 uses mask 102, so
     * with cryptKey 67 the char is XORed with 37.
     */
    private fun decryptString(cryptKey: Int, chars: CharArray): String {
        var mask = 0
        for (index in chars.indices) {
            val i = chars[index].code
            when (index % 7) {
                0 -> mask = 7
                1 -> mask = 32
                2 -> mask = 93
                3 -> mask = 102
                4 -> mask = 13
                5 -> mask = 13
                else -> mask = 117
            }
            val key = cryptKey
            chars[index] = (i xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
