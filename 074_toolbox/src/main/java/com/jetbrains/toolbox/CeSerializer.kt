/*
 * Converts RegisterUiFusGroups values to and from a structure of two elements, described by
 * descriptor, whose values are string lists. serialize passes the structure from encoder.b to
 * RegisterUiFusGroups.write and then calls a on it. deserialize reads the elements in fixed order
 * or by index and records each one read in a bitmask given to the constructor.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IU
import c.b.c.IZ
import c.b.d.I5
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju
import c.b.d.Jv

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object CeSerializer : Ju<RegisterUiFusGroups> {
    /**
     * Declared before descriptor because the descriptor reads element names from this table while
     * the object initializes.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * The count 2 matches the two elements added here and the indices 0 and 1 handled in
     * deserialize.
     */
    override val descriptor: Im = run {
        val jq = JQ(strings[5], this, 2)
        jq.a(strings[0], false)
        jq.a(strings[2], false)
        jq
    }

    override fun a(): Array<H5<*>> {
        return arrayOf(I5(J7), I5(J7))
    }

    override fun b(): Array<H5<*>> {
        return Jv.a(this)
    }

    override fun serialize(encoder: I1, value: RegisterUiFusGroups) {
        val structure = encoder.b(descriptor)
        RegisterUiFusGroups.write(value, structure, descriptor)
        structure.a(descriptor)
    }

    override fun deserialize(decoder: IZ): RegisterUiFusGroups {
        val desc = descriptor
        // Bit 1 marks element 0 as read and bit 2 marks element 1; the fixed-order path sets every
        // bit through Int.MAX_VALUE.
        var bitmask1 = 0
        var local1: List<String>? = null
        // The flag from SealedMessage.mask() changes how the element loop falls through
        val flag = SealedMessage.mask()
        var local2: List<String>? = null
        val input: IU = decoder.e(desc)
        var decodedSequentially = false
        // When input.b() returns true, both elements are read in index order; a non-zero flag
        // still sends control into the index loop afterwards.
        if (input.b()) {
            local1 = input.a(desc, 0, I5(J7))
            local2 = input.a(desc, 1, I5(J7))
            bitmask1 = Int.MAX_VALUE
            decodedSequentially = flag == 0
        }
        if (!decodedSequentially) {
            // With flag 0 and indices 1, 0, -1, the bitmask goes to 2, then 3, and then the loop
            // ends. With a non-zero flag, index 0 also reads element 1 and breaks with 3.
            loop@ while (true) {
                val index = input.b(desc)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        local1 = input.a(desc, 0, I5(J7), local1)
                        bitmask1 = bitmask1 or 1
                        if (flag == 0) {
                            continue@loop
                        }
                    }
                    1 -> {
                    }
                    else -> throw bo(index)
                }
                local2 = input.a(desc, 1, I5(J7), local2)
                bitmask1 = bitmask1 or 2
                if (flag != 0) {
                    break@loop
                }
            }
        }
        input.a(desc)
        // The last constructor argument is always null here.
        return RegisterUiFusGroups(bitmask1, local1, local2, null)
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var packed = ""
        var packedLength = packed.length
        var partLength = 8
        var offset = -1
        var key = 96
        var lastBlock = false
        while (true) {
            offset++
            decoded[count++] = decodeString(key, decodeChars(packed.substring(offset, offset + partLength)))
            offset += partLength
            if (offset < packedLength) {
                // Every further part is prefixed with its length
                partLength = packed[offset].code
                continue
            }
            if (lastBlock) {
                break
            }
            // The second block is decoded with its own key
            packed = ""
            packedLength = packed.length
            partLength = 7
            offset = -1
            key = 118
            lastBlock = true
        }
        return decoded as Array<String>
    }

    private fun decodeString(key: Int, data: CharArray): String {
        for (index in data.indices) {
            // The mask repeats every seven chars, so index 9 uses the entry for index 2.
            val mask = when (index % 7) { 0 -> 101; 1 -> 8; 2 -> 116; 3 -> 69; 4 -> 115; 5 -> 114; else -> 33 }
            data[index] = (data[index].code xor (key xor mask)).toChar()
        }
        return String(data).intern()
    }

    private fun decodeChars(s: String): CharArray {
        val data = s.toCharArray()
        // Only a one-char part gets this extra XOR.
        if (data.size < 2) {
            data[0] = (data[0].code xor 0x21).toChar()
        }
        return data
    }
}
