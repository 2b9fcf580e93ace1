/*
 * Converts SimpleInfo to and from a structure with a single string element. serialize hands the
 * field writes to SimpleInfo.write. deserialize reads element 0 through sI_.i, marks it in bit 0
 * of a mask, and builds SimpleInfo from the mask and the string. The names come from a string
 * table that buildStringTable fills before descriptor reads slots 0 and 1.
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
import c.b.d.StringSerializer

object SimpleInfoSerializer : HJ<SimpleInfo> {
    private val stringTable = buildStringTable()

    override val descriptor: SerialDescriptor = H5(stringTable[0], this, 1)
            .apply {
                this.a(stringTable[1], false)
            }

    override fun serialize(encoder: Hf, value: SimpleInfo) {
        // SimpleInfo.write runs between encoder.b and sO_.a, and they share one descriptor.
        val sO_ = encoder.b(this.descriptor)
        SimpleInfo.write(value, sO_, descriptor)
        sO_.a(this.descriptor)
    }

    override fun deserialize(decoder: Hd): SimpleInfo {
        val logic = DebugFlags.getStringTable()
        var mask = 0
        var name: String? = null

        val sI_ = decoder.e(this.descriptor)

        // A non-null flag table also runs the indexed loop after a sequential read,
        // and there the first element read ends the loop
        var readByIndex = true
        if (sI_.b()) {
            name = sI_.i(this.descriptor, 0)
            // Every bit is set here, while the indexed loop sets only bit 0.
            mask = 0x7fffffff
            readByIndex = logic != null
        }
        if (readByIndex) {
            loop1@ while (true) {
                // Index -1 ends the loop, 0 reads the name, and any other index is thrown as bo.
                // For example, with a null flag table, 0 then -1 gives mask 0x1, while an
                // immediate -1 leaves mask 0 and name null.
                when (val needHack_ = sI_.b(this.descriptor)) {
                    -1 -> {
                        break@loop1
                    }
                    0 -> {
                        name = sI_.i(this.descriptor, 0)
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
        return SimpleInfo(mask, name)
    }

    override fun b(): Array<KSerializer<*>> {
        return HK.a(this)
    }

    override fun a(): Array<KSerializer<*>> {
        // This is the one serializer, for element 0.
        return arrayOf(StringSerializer)
    }

    private fun decodeChars_(data: String): CharArray {
        val input = data.toCharArray()
        if (input.size < 2) {
            // Only a single-character chunk is changed.
            input[0] = (input[0].code xor 45).toChar()
        }
        return input
    }

    private fun decodeString(initial: Int, input: CharArray): String {
        var result = input.copyOf()
        for (index in result.indices) {
            val symbol = result[index]
            // The key is chosen by position modulo 7 and XORed with initial before it is applied
            // to the character, so position 8 takes case 1.
            val key = when(index % 7) {
                0 -> 46
                1 -> 1
                2 -> 88
                3 -> 54
                4 -> 102
                5 -> 83
                else -> 45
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
        var chunk = '\u0013'
        var offset = -1
        do {
            // Each chunk's length is the character before it. The first length is 19, so the chunk
            // is data[0..18], data[19] holds the next length, and the next chunk starts at 20.
            val letters = data.substring(++offset, offset + chunk.code)
            val input = decodeChars_(letters)
            val key = 24
            val decoded = decodeString(key, input)
            table[index++] = decoded

            offset += chunk.code
            if (offset < amount) {
                chunk = data.get(offset)
            } else {
                break
            }
        } while (true)

        // The second pass keeps counting index from the first, so its strings go into the
        // remaining slots.
        var data0 = ""
        amount = data0.length
        chunk = '\u0007'
        offset = -1
        do {
            val letters = data0.substring(++offset, offset + chunk.code)
            val input = decodeChars_(letters)
            val key = 36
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
