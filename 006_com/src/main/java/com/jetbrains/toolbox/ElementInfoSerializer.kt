/*
 * Converts ElementInfo to and from a structure with one element, which is written and read through
 * WrapperSerializer2. serialize hands the field writes to ElementInfo.write. deserialize reads
 * element 0 as a ValueWrapper, marks it in bit 0 of a mask, and builds ElementInfo from the mask
 * and the value. The structure and element names come from a five-slot string table, which
 * buildStringTable fills before descriptor is created.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.b.SerialDescriptor
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK

object ElementInfoSerializer : HJ<ElementInfo> {
    /**
     * This must be initialized before descriptor, which reads slots 3 and 4 from it.
     */
    private val stringTable = buildStringTable()

    override val descriptor: SerialDescriptor = H5(stringTable[3], this, 1)
            .apply {
                this.a(stringTable[4], false)
            }

    override fun serialize(encoder: Hf, value: ElementInfo) {
        // ElementInfo.write runs between encoder.b and sO_.a, and they share one descriptor.
        val sO_ = encoder.b(this.descriptor)
        ElementInfo.write(value, sO_, descriptor)
        sO_.a(this.descriptor)
    }

    override fun deserialize(decoder: Hd): ElementInfo {
        val logic = DebugFlags.getStringTable()
        var mask = 0
        var wrappers: ValueWrapper? = null

        val sI_ = decoder.e(this.descriptor)

        // A non-null flag table also runs the indexed loop after a sequential read,
        // and there the first element read ends the loop
        var readByIndex = true
        if (sI_.b()) {
            wrappers = sI_.a(this.descriptor, 0, WrapperSerializer2) as ValueWrapper?
            mask = 0x7fffffff
            readByIndex = logic != null
        }
        if (readByIndex) {
            loop1@ while (true) {
                // Only -1 and 0 are accepted here: -1 ends the loop, 0 reads the wrapper while
                // passing the earlier one along, and any other index is thrown as bo. For example,
                // with a null flag table, 0 then -1 gives mask 0x1, while an immediate -1 leaves
                // mask 0 and wrappers null.
                when (val needHack_ = sI_.b(this.descriptor)) {
                    -1 -> {
                        break@loop1
                    }
                    0 -> {
                        wrappers = sI_.a(this.descriptor, 0, WrapperSerializer2, wrappers) as ValueWrapper?
                        mask = mask or 0x0001
                        if (logic != null) {
                            break@loop1
                        }
                    }
                    else -> {
                        throw bo(needHack_)
                    }
                }
            }
        }

        sI_.a(this.descriptor)
        return ElementInfo(mask, wrappers)
    }

    override fun b(): Array<KSerializer<*>> {
        return HK.a(this)
    }

    override fun a(): Array<KSerializer<*>> {
        // This is the single serializer for element 0, the same one deserialize reads with.
        return arrayOf(WrapperSerializer2)
    }

    private fun decodeChars_(data: String): CharArray {
        val input = data.toCharArray()
        if (input.size < 2) {
            // Only a single-character chunk is altered.
            input[0] = (input[0].code xor 121).toChar()
        }
        return input
    }

    private fun decodeString(initial: Int, input: CharArray): String {
        var result = input.copyOf()
        for (index in result.indices) {
            val symbol = result[index]
            // Each character is XORed with initial XOR the key for its position modulo 7, so
            // position 7 reuses the key of position 0.
            val key = when(index % 7) {
                0 -> 87
                1 -> 37
                2 -> 58
                3 -> 39
                4 -> 79
                5 -> 14
                else -> 121
            }
            result[index] = symbol.toInt().xor(initial.xor(key)).toChar()
        }
        val output = result.concatToString().intern()
        return output
    }

    @JvmStatic
    private fun buildStringTable() : Array<String?>{
        val data = ""
        val table = arrayOfNulls<String>(5)
        var index = 0
        var amount = data.length
        var chunk = '\u0007'
        var offset = -1
        do {
            // Each chunk's length comes from the character just before it. The first pass starts
            // with length 7, reads data[0..6], and then takes data[7] as the next length.
            val letters = data.substring(++offset, offset + chunk.code)
            val input = decodeChars_(letters)
            val key = 103
            val decoded = decodeString(key, input)
            table[index++] = decoded

            offset += chunk.code
            if (offset < amount) {
                chunk = data.get(offset)
            } else {
                break
            }
        } while (true)

        // index continues from the first pass, so these strings fill the later slots of the table.
        var data0 = ""
        amount = data0.length
        chunk = '\u000c'
        offset = -1
        do {
            val letters = data0.substring(++offset, offset + chunk.code)
            val input = decodeChars_(letters)
            val key = 100
            val decoded = decodeString(key, input)
            table[index++] = decoded

            offset += chunk.code
            if (offset < amount) {
                chunk = data0.get(offset)
            } else {
                break
            }
        } while (true)

        return table
    }
}
