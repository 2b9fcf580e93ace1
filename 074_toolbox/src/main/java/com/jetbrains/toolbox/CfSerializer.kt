/*
 * Converts RenameApplication values to and from a structure of three elements, described by
 * descriptor, with each element read as a string through input.i. serialize passes the structure
 * from encoder.b to RenameApplication.write and then calls a on it. deserialize reads the elements
 * in fixed order or by index and ORs one bit per element read into bitmask2, which goes to the
 * constructor with the three values.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IU
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju
import c.b.d.Jv

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object CfSerializer : Ju<RenameApplication> {
    /**
     * Must stay above descriptor, whose element names are read from this table during
     * initialization.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Three elements are added, matching the count 3 given to JQ and the indices 0 to 2 in
     * deserialize; their names come from slots 3, 0 and 5, in that order.
     */
    override val descriptor: Im = run {
        val jq2 = JQ(strings[1], this, 3)
        jq2.a(strings[3], false)
        jq2.a(strings[0], false)
        jq2.a(strings[5], false)
        jq2
    }

    override fun a(): Array<H5<*>> {
        return arrayOf(J7, J7, J7)
    }

    override fun b(): Array<H5<*>> {
        return Jv.a(this)
    }

    override fun serialize(encoder: I1, value: RenameApplication) {
        val structure = encoder.b(descriptor)
        RenameApplication.write(value, structure, descriptor)
        structure.a(descriptor)
    }

    override fun deserialize(decoder: IZ): RenameApplication {
        // The flag from SealedMessage.mask() changes how the element loop falls through
        val bitmask1 = SealedMessage.mask()
        val desc = descriptor
        // Bits 1, 2 and 4 mark elements 0, 1 and 2 as read; the fixed-order path sets every bit
        // through Int.MAX_VALUE.
        var bitmask2 = 0
        var local1: String? = null
        var local2: String? = null
        var local3: String? = null
        val input: IU = decoder.e(desc)
        var decodedSequentially = false
        // When input.b() returns true, all three elements are read in index order; a non-zero
        // bitmask1 still sends control into the index loop afterwards.
        if (input.b()) {
            local1 = input.i(desc, 0)
            local2 = input.i(desc, 1)
            local3 = input.i(desc, 2)
            bitmask2 = Int.MAX_VALUE
            decodedSequentially = bitmask1 == 0
        }
        if (!decodedSequentially) {
            // With bitmask1 at 0 and indices 2, 0, 1, -1, bitmask2 goes to 4, 5 and 7, and then
            // the loop ends. With a non-zero bitmask1, index 0 reads all three elements and breaks
            // with 7, while index 1 reads elements 1 and 2 and breaks with 6.
            loop@ while (true) {
                val index = input.b(desc)
                var decodeSecond = false
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        local1 = input.i(desc, 0)
                        bitmask2 = bitmask2 or 1
                        if (bitmask1 == 0) {
                            continue@loop
                        }
                        decodeSecond = true
                    }
                    // Index 1 enters the shared block below that reads element 1, as index 0 does
                    // when bitmask1 is non-zero.
                    1 -> decodeSecond = true
                    2 -> {
                    }
                    else -> throw bo(index)
                }
                if (decodeSecond) {
                    local2 = input.i(desc, 1)
                    bitmask2 = bitmask2 or 2
                    if (bitmask1 == 0) {
                        continue@loop
                    }
                }
                // Reached by index 2 directly, or after element 1 when bitmask1 is non-zero.
                local3 = input.i(desc, 2)
                bitmask2 = bitmask2 or 4
                if (bitmask1 != 0) {
                    break@loop
                }
            }
        }
        input.a(desc)
        // The last constructor argument is always null here.
        return RenameApplication(bitmask2, local1, local2, local3, null)
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(7)
        var count = 0
        var packed = ""
        var packedLength = packed.length
        var partLength = 7
        var offset = -1
        var key = 20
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
            partLength = 4
            offset = -1
            key = 113
            lastBlock = true
        }
        return decoded as Array<String>
    }

    private fun decodeString(key: Int, data: CharArray): String {
        for (index in data.indices) {
            // The mask repeats every seven chars, so index 8 uses the entry for index 1.
            val mask = when (index % 7) { 0 -> 65; 1 -> 91; 2 -> 26; 3 -> 101; 4 -> 26; 5 -> 30; else -> 116 }
            data[index] = (data[index].code xor (key xor mask)).toChar()
        }
        return String(data).intern()
    }

    private fun decodeChars(s: String): CharArray {
        val data = s.toCharArray()
        // Only a one-char part gets this extra XOR.
        if (data.size < 2) {
            data[0] = (data[0].code xor 0x74).toChar()
        }
        return data
    }
}
