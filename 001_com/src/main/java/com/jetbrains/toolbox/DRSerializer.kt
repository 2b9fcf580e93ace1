/*
 * Serializes a ContainerWrapper as a structure with one element, index 0, whose value uses
 * ConnectionInfoSerializer. serialize opens a structure encoder, lets
 * ContainerWrapper.writeContainer write the body, and closes the encoder with the same descriptor.
 * deserialize opens a structure decoder, reads element 0 and records which elements it read in a
 * bit mask, then closes the decoder and passes the mask and value to the ContainerWrapper
 * constructor. The descriptor's names come from a string table decoded once when the object is
 * initialized.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ConnectionInfoSerializer
import kotlin.aA
import kotlin.oQ
import kotlin.oy

@oy(
    a = "This synthesized declaration should not be used directly",
    b = oQ(a = "", b = []),
    c = aA.HIDDEN
)
object DRSerializer : HJ<ContainerWrapper> {
    // Scrambled string table, unpacked once when the class loads
    private val strings: Array<String> = run {
        val table = arrayOfNulls<String>(5)
        val count = unpack("", 7, 26, table, 0)
        unpack("", 9, 50, table, count)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    /**
     * Built from strings[1] with this serializer and an element count of 1, matching the single
     * element added with name strings[3].
     */
    override val descriptor: GB = run {
        val h = H5(strings[1], (DRSerializer as HJ<*>), 1)
        h.a(strings[3], false)
        h
    }

    override fun serialize(encoder: Hf, value: ContainerWrapper) {
        val desc = descriptor

        // Begin structure
        val structEncoder = encoder.b(desc)

        // Structure body
        ContainerWrapper.writeContainer(value, structEncoder, desc)

        // End structure
        structEncoder.a(desc)
    }

    /**
     * Begin, body and end must use the same descriptor. Element indices other than 0 and -1 raise
     * bo.
     */
    override fun deserialize(decoder: Hd): ContainerWrapper {
        val guard = Guard.keys()
        var structDecoder: G9? = null
        var field_0: AppDescriptor? = null
        // Bit mask of elements read: bit 1 is set when index 0 is decoded, so a missing element
        // leaves 0 and field_0 null.
        var field_0_m = 0
        do {
            val opened = decoder.e(descriptor)
            structDecoder = opened
            // When opened.b() is true, element 0 is read straight away without asking for indices,
            // and the mask is set to Int.MAX_VALUE so every bit reports as present.
            if (opened.b()) {
                val field_0_v = structDecoder!!.a(descriptor, 0, ConnectionInfoSerializer)
                field_0 = field_0_v as AppDescriptor?
                field_0_m = Int.MAX_VALUE
                if (guard == null) break
            }
            while (true) {
                // Asks the decoder for the next element index; -1 ends the loop.
                val i = structDecoder!!.b(descriptor)
                when (i) {
                    0 -> {
                        // The previous field_0 is passed in as the old value for this read.
                        val field_0_v = structDecoder!!.a(
                            descriptor, 0 /* = index */,
                            ConnectionInfoSerializer, field_0
                        )
                        field_0 = field_0_v as AppDescriptor?
                        field_0_m = field_0_m or 1
                        if (guard != null) break
                        continue
                    }
                    -1 -> break
                    else -> throw bo(i)
                }
            }
        } while (false)
        // Ends the structure only after every element has been read.
        structDecoder!!.a(descriptor)
        val field_0_v = field_0
        return ContainerWrapper(field_0_m, field_0_v, null)
    }

    /**
     * Lists ConnectionInfoSerializer as the single child serializer, the one used for element 0.
     */
    override fun a(): Array<Gj<*>> {
        return arrayOf(
            ConnectionInfoSerializer as Gj<*>
        )
    }

    /**
     * Splits packed into chunks and decrypts each one into table starting at start, returning the
     * next free slot. The first chunk is firstChunk long, and each later length is the char code
     * just before that chunk. For example, with firstChunk 7 the chars at 0..6 are decoded, and if
     * the string continues, the code at index 7 gives the next length read from index 8.
     */
    private fun unpack(packed: String, firstChunk: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        val length = packed.length
        var chunk = firstChunk
        var offset = -1
        while (true) {
            offset++
            table[count++] = decrypt(key, toChars(packed.substring(offset, offset + chunk)))
            offset += chunk
            if (offset >= length) return count
            // The length char itself is skipped by the offset++ at the top of the loop.
            chunk = packed[offset].code
        }
    }

    /**
     * A one-char chunk gets an extra XOR with 0x22 before decrypt runs.
     */
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x22).toChar()
        }
        return chars
    }

    /**
     * XORs each char with key xor a salt picked by index mod 7, and interns the result. For
     * example, with key 26 the char at index 8 uses salt 64, so it is XORed with 90.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 34
                1 -> 64
                2 -> 68
                3 -> 66
                4 -> 5
                5 -> 49
                else -> 34
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
