/*
 * Maps ExtendedInfo to and from a structure with three elements: two strings at indices 0 and 1
 * and a JSON object at index 2. serialize hands the field writes to ExtendedInfo.write.
 * deserialize reads each element, ORs bit 0x1, 0x2 or 0x4 into a mask as it arrives, and calls the
 * ExtendedInfo constructor with the mask and the values. The names for the structure and its
 * elements are taken from a string table that buildStringTable fills before descriptor is built.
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
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object ExtendedInfoSerializer : HJ<ExtendedInfo> {
    /**
     * This comes before descriptor, which reads slots 3, 4, 2 and 0, and Kotlin initializes object
     * properties in declaration order.
     */
    private val stringTable = buildStringTable()

    override val descriptor: SerialDescriptor = H5(stringTable[3], this, 3)
            .apply {
                this.a(stringTable[4], false)
                this.a(stringTable[2], false)
                this.a(stringTable[0], false)
            }

    override fun serialize(encoder: Hf, value: ExtendedInfo) {
        // ExtendedInfo.write runs between encoder.b and sO_.a, and they share one descriptor.
        val sO_ = encoder.b(this.descriptor)
        ExtendedInfo.write(value, sO_, descriptor)
        sO_.a(this.descriptor)
    }

    override fun deserialize(decoder: Hd): ExtendedInfo {
        val logic = DebugFlags.getStringTable()
        var mask = 0
        var name: String? = null
        var nameProperty: String? = null
        var extension: JsonObject? = null

        val sI_ = decoder.e(this.descriptor)

        // A non-null flag table also runs the indexed loop after a sequential read,
        // and there each element read goes on to the following elements and ends the loop
        var readByIndex = true
        if (sI_.b()) {
            name = sI_.i(this.descriptor, 0)
            nameProperty = sI_.i(this.descriptor, 1)
            // The cast is to non-null JsonObject, so a null result from this read throws instead
            // of being stored.
            extension = sI_.a(this.descriptor, 2, JsonObjectSerializer) as JsonObject
            mask = 0x7fffffff
            readByIndex = logic != null
        }
        if (readByIndex) {
            loop1@ while (true) {
                // The strings are read through sI_.i without an earlier value, while the JSON
                // object read passes extension along. For example, with a null flag table, indices
                // 1, 2, -1 set mask to 0x2 and then 0x6, and name stays null.
                when (val needHack_ = sI_.b(this.descriptor)) {
                    -1 -> {
                        break@loop1
                    }
                    0 -> {
                        name = sI_.i(this.descriptor, 0)
                        mask = mask or 0x0001
                        if (logic != null) {
                            nameProperty = sI_.i(this.descriptor, 1)
                            mask = mask or 0x0002
                            extension = sI_.a(this.descriptor, 2, JsonObjectSerializer, extension) as JsonObject
                            mask = mask or 0x0004
                            break@loop1
                        }
                    }
                    1 -> {
                        nameProperty = sI_.i(this.descriptor, 1)
                        mask = mask or 0x0002
                        if (logic != null) {
                            extension = sI_.a(this.descriptor, 2, JsonObjectSerializer, extension) as JsonObject
                            mask = mask or 0x0004
                            break@loop1
                        }
                    }
                    2 -> {
                        extension = sI_.a(this.descriptor, 2, JsonObjectSerializer, extension) as JsonObject
                        mask = mask or 0x0004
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
        return ExtendedInfo(mask, name, nameProperty, extension)
    }

    override fun b(): Array<KSerializer<*>> {
        return HK.a(this)
    }

    override fun a(): Array<KSerializer<*>> {
        // The serializers follow element order: string, string, JSON object, matching the reads in
        // deserialize.
        return arrayOf(StringSerializer, StringSerializer, JsonObjectSerializer)
    }

    private fun decodeChars_(data: String): CharArray {
        val input = data.toCharArray()
        if (input.size < 2) {
            // Only a one-character chunk gets this extra XOR.
            input[0] = (input[0].code xor 13).toChar()
        }
        return input
    }

    private fun decodeString(initial: Int, input: CharArray): String {
        var result = input.copyOf()
        for (index in result.indices) {
            val symbol = result[index]
            // The key depends on the position modulo 7 and is combined with initial by XOR, so
            // positions 0, 7 and 14 share one key.
            val key = when(index % 7) {
                0 -> 43
                1 -> 39
                2 -> 74
                3 -> 72
                4 -> 94
                5 -> 105
                else -> 13
            }
            result[index] = symbol.toInt().xor(initial.xor(key)).toChar()
        }
        val output = result.concatToString().intern()
        return output
    }

    @JvmStatic
    private fun buildStringTable() : Array<String?>{
        val data = ""
        val table = arrayOfNulls<String>(7)
        var index = 0
        var amount = data.length
        var chunk = '\b'
        var offset = -1
        do {
            // The chunk length is read from the character before the chunk. With length 8 the
            // first chunk is data[0..7], data[8] gives the next length, and the next chunk starts
            // at 9.
            val letters = data.substring(++offset, offset + chunk.code)
            val input = decodeChars_(letters)
            val key = 90
            val decoded = decodeString(key, input)
            table[index++] = decoded

            offset += chunk.code
            if (offset < amount) {
                chunk = data.get(offset)
            } else {
                break
            }
        } while (true)

        // This pass repeats the walk on a second source with its own length and key, filling the
        // slots after those the first pass used.
        var data0 = ""
        amount = data0.length
        chunk = '\u0007'
        offset = -1
        do {
            val letters = data0.substring(++offset, offset + chunk.code)
            val input = decodeChars_(letters)
            val key = 62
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
