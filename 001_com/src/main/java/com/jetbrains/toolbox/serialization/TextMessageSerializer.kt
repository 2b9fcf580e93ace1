/*
 * Serializes BoolSetting as a three-element structure in which element 0 is required, elements 1
 * and 2 are optional, and element 1 holds a JsonObject. Deserialization records which elements
 * arrived in a bit mask and passes it with the values to the BoolSetting constructor.
 * Serialization opens the structure, lets BoolSetting.writeSelf write the fields, and closes it.
 * The descriptor is built in init from the strings array, which its earlier declaration fills
 * first.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

public object TextMessageSerializer : HJ<BoolSetting> {
    private val strings: Array<String> = unpackStrings()

    public override val descriptor: GB

    init {
        val elementNameArr: Array<String> = arrayOf<String>(strings[1], strings[4], strings[0])
        val elementOptionalArr: BooleanArray = booleanArrayOf(false, true, true)

        // The descriptor is declared with 3 elements; the loop adds each name with its optional
        // flag in the order of indices 0, 1 and 2.
        val serialDescImpl = H5(strings[5], this@TextMessageSerializer, 3)

        val elementSize: Int = elementNameArr.size

        for (i in 0 until elementSize) {
            serialDescImpl.a(elementNameArr.get(i), elementOptionalArr.get(i))
        }

        descriptor = serialDescImpl
    }

    override fun deserialize(decoder: Hd): BoolSetting {
        val localDesc: GB = descriptor
        var bitMask0: Int = 0
        // a null result switches to element-by-element decoding that stops after the last element
        val guard: String? = AppDescriptor.getKey()
        var local0: String? = null
        var local1: JsonObject? = null
        var local2: Boolean = false
        val inputClassDesc: G9 = decoder.e(localDesc)
        var indexed: Boolean = true
        // When inputClassDesc.b() returns true, all three elements are read in order, and bitMask0
        // becomes Int.MAX_VALUE, which marks every element as present.
        if (inputClassDesc.b()) {
            local0 = inputClassDesc.i(localDesc, 0)
            local1 = inputClassDesc.a(localDesc, 1, JsonObjectSerializer)
            local2 = inputClassDesc.a(localDesc, 2)
            bitMask0 = Int.MAX_VALUE
            if (guard != null) {
                indexed = false
            }
        }
        if (indexed) {
            while (true) {
                // -1 ends the loop; any other index outside 0..2 is thrown as bo with that index.
                val index: Int = inputClassDesc.b(localDesc)
                if (index == -1) {
                    break
                }
                if (index < 0 || index > 2) {
                    throw bo(index)
                }
                // With guard non-null, each index reads only its own element and sets its bit (1,
                // 2 or 4), so receiving just elements 0 and 2 gives a mask of 5. With guard null,
                // index 0 falls through, reads elements 1 and 2 as well, and then breaks.
                if (index == 0) {
                    local0 = inputClassDesc.i(localDesc, 0)
                    bitMask0 = bitMask0 or 1
                    if (guard != null) {
                        continue
                    }
                }
                if (index <= 1) {
                    // The previous local1 is passed in, so a repeated element 1 is decoded with
                    // the earlier value at hand.
                    local1 = inputClassDesc.a(localDesc, 1, JsonObjectSerializer, local1)
                    bitMask0 = bitMask0 or 2
                    if (guard != null) {
                        continue
                    }
                }
                local2 = inputClassDesc.a(localDesc, 2)
                bitMask0 = bitMask0 or 4
                if (guard == null) {
                    break
                }
            }
        }
        // The structure is ended before the object is built; the trailing null fills the
        // constructor's last parameter.
        inputClassDesc.a(localDesc)
        return BoolSetting(bitMask0, local0, local1, local2, null)
    }

    override fun serialize(encoder: Hf, value: BoolSetting) {
        // Begin, write and end run in this order on the same Hb, so the elements that writeSelf
        // writes fall inside one structure.
        val outputEncoder: Hb = encoder.b(this.descriptor)
        BoolSetting.writeSelf(value, outputEncoder, this.descriptor)
        outputEncoder.a(this.descriptor)
    }

    override fun b(): Array<Gj<*>> = HK.a(this)

    /**
     * Element serializers in descriptor order; JsonObjectSerializer sits at index 1 to match
     * local1.
     */
    override fun a(): Array<Gj<*>> = arrayOf<Gj<*>>(
        Il.b,
        JsonObjectSerializer,
        HD.b
    )

    // Unpacks two blocks of length-prefixed entries, each block with its own key.
    private fun unpackStrings(): Array<String> {
        val result = arrayOfNulls<String>(7)
        var count = 0
        // Seven entries; the first length in the second block is '6'.code, which is 54.
        for ((packed, key, firstLength) in listOf(Triple("", 83, 5), Triple("", 60, '6'.code))) {
            var length = firstLength
            var pos = 0
            while (true) {
                result[count++] = decodeString(key, decodeChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    break
                }
                length = packed[pos].code
                pos++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // With key 83, index 0 uses the mask 83 xor 48 = 99, and the constants repeat every
            // seven characters.
            chars[i] = (chars[i].code xor (key xor when (i % 7) {
                0 -> 48
                1 -> 114
                2 -> 8
                3 -> 37
                4 -> 62
                5 -> 17
                else -> 30
            })).toChar()
        }

        return String(chars).intern()
    }

    /**
     * Single-character entries get an extra xor with 0x1e before decodeString.
     */
    private fun decodeChars(s: String) = s.toCharArray().also {
        // a single character gets one more xor
        if (it.size < 2) it[0] = (it[0].code xor 0x1e).toChar()
    }
}
