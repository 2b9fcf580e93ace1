/*
 * Converts ComplexInfo values to and from a structure with three elements, whose names come from a
 * private string table built once when the object loads. serialize hands the field writes to
 * ComplexInfo.write. deserialize reads element 0 as a JSON object, element 1 as a string and
 * element 2 as a JSON element, and records in a bit mask which ones arrived. It then passes the
 * mask and the three values to the ComplexInfo constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.b.SerialDescriptor
import c.b.bo
import c.b.a.Gx
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.StringSerializer
import c.b.e.JsonElement
import c.b.e.JsonElementSerializer
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object ComplexInfoSerializer : HJ<ComplexInfo> {
    /**
     * This is declared above descriptor so that it is filled first, because Kotlin initializes
     * object properties from top to bottom and descriptor reads slots 5, 0, 4 and 1.
     */
    private val stringTable = buildStringTable()

    override val descriptor: SerialDescriptor = H5(stringTable[5], this, 3)
            .apply {
                this.a(stringTable[0], true)
                this.a(stringTable[4], true)
                this.a(stringTable[1], true)
            }

    override fun serialize(encoder: Hf, value: ComplexInfo) {
        // ComplexInfo.write runs between encoder.b and sO_.a, and all three get the same
        // descriptor.
        val sO_ = encoder.b(this.descriptor)
        ComplexInfo.write(value, sO_, descriptor)
        sO_.a(this.descriptor)
    }

    override fun deserialize(decoder: Hd): ComplexInfo {
        var map: JsonObject? = null
        var mask = 0
        var mayBeNull: JsonElement? = null
        var str: String? = null

        val logic = DebugFlags.getStringTable()
        val sI_ = decoder.e(this.descriptor)

        // A non-null flag table also runs the indexed loop after a sequential read,
        // and there each element read goes on to the following elements and ends the loop
        var readByIndex = true
        if (sI_.b()) {
            map = sI_.b(this.descriptor, 0, JsonObjectSerializer) as JsonObject?
            str = sI_.b(this.descriptor, 1, StringSerializer) as String?
            mayBeNull = sI_.b(this.descriptor, 2, JsonElementSerializer) as JsonElement?
            mask = 0x7fffffff
            readByIndex = logic != null
        }
        if (readByIndex) {
            loop1@ while (true) {
                // Index -1 ends the loop, and any index other than 0, 1 or 2 is thrown as bo. Each
                // of 0, 1 and 2 reads one element, passes the value held so far, and ORs in 0x1,
                // 0x2 or 0x4. For example, with a null flag table, indices 2 then -1 leave mask =
                // 0x4, with map and str still null.
                when (val needHack_ = sI_.b(this.descriptor)) {
                    -1 -> {
                        break@loop1
                    }
                    0 -> {
                        map = sI_.b(this.descriptor, 0, JsonObjectSerializer, map) as JsonObject?
                        mask = mask or 0x0001
                        if (logic != null) {
                            str = sI_.b(this.descriptor, 1, StringSerializer, str) as String?
                            mask = mask or 0x0002
                            mayBeNull = sI_.b(this.descriptor, 2, JsonElementSerializer, mayBeNull) as JsonElement?
                            mask = mask or 0x0004
                            break@loop1
                        }
                    }
                    1 -> {
                        str = sI_.b(this.descriptor, 1, StringSerializer, str) as String?
                        mask = mask or 0x0002
                        if (logic != null) {
                            mayBeNull = sI_.b(this.descriptor, 2, JsonElementSerializer, mayBeNull) as JsonElement?
                            mask = mask or 0x0004
                            break@loop1
                        }
                    }
                    2 -> {
                        mayBeNull = sI_.b(this.descriptor, 2, JsonElementSerializer, mayBeNull) as JsonElement?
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
        return ComplexInfo(mask, map, str, mayBeNull)
    }

    override fun b(): Array<KSerializer<*>> {
        return HK.a(this)
    }

    override fun a(): Array<KSerializer<*>> {
        // The serializers are listed in element order 0, 1, 2, the same ones deserialize uses for
        // each index.
        return arrayOf(Gx.a(JsonObjectSerializer), Gx.a(StringSerializer), Gx.a(JsonElementSerializer))
    }

    private fun decodeChars_(data: String): CharArray {
        val input = data.toCharArray()
        if (input.size < 2) {
            // Only a one-character chunk is changed here, and longer chunks pass through as they
            // are.
            input[0] = (input[0].code xor 46).toChar()
        }
        return input
    }

    private fun decodeString(initial: Int, input: CharArray): String {
        var result = input.copyOf()
        for (index in result.indices) {
            val symbol = result[index]
            // Each character is XORed with initial XOR a key picked by its position modulo 7, so
            // position 9 takes case 2. Because XOR undoes itself, running the same call twice
            // returns the input.
            val key = when(index % 7) {
                0 -> 11
                1 -> 68
                2 -> 84
                3 -> 22
                4 -> 113
                5 -> 111
                else -> 46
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
        var chunk = '\u0004'
        var offset = -1
        do {
            // offset starts at -1 so that the first chunk begins at 0, and the character just
            // before each later chunk gives its length. For example, with length 4 the chunk is
            // data[0..3], offset moves to 4, data[4] is the next length, and the next chunk starts
            // at 5.
            val letters = data.substring(++offset, offset + chunk.code)
            val input = decodeChars_(letters)
            val key = 69
            val decoded = decodeString(key, input)
            table[index++] = decoded

            offset += chunk.code
            if (offset < amount) {
                chunk = data.get(offset)
            } else {
                break
            }
        } while (true)

        // The second pass works like the first with its own starting length and key. index carries
        // on from where the first pass stopped, so these strings land in the slots that follow.
        var data0 = ""
        amount = data0.length
        chunk = '\u000b'
        offset = -1
        do {
            val letters = data0.substring(++offset, offset + chunk.code)
            val input = decodeChars_(letters)
            val key = 107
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
