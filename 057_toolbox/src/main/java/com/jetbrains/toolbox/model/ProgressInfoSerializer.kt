/*
 * Converts LicenseInfo values to and from a structure of four elements: three required strings,
 * then an optional nullable string. serialize passes the writing to LicenseInfo's write$Self
 * between beginStructure and endStructure. deserialize reads the elements back and passes a
 * bitmask of the ones it saw to LicenseInfo's constructor. Element names come from the strings
 * table, which must be built before the descriptor, and the property order makes sure of that.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

object ProgressInfoSerializer : GeneratedSerializer<LicenseInfo> {

    // Encrypted string table, decoded once when the object is initialised
    private val strings: Array<String> = decodeTable()

    /**
     * The addElement order fixes indices 0 to 3, which deserialize and childSerializers follow;
     * only the last element is marked optional.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[2], this, 4).apply {
            addElement(strings[6], false)
            addElement(strings[1], false)
            addElement(strings[5], false)
            addElement(strings[4], true)
        }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()


    override fun serialize(encoder: Encoder, value: LicenseInfo) {
        val compositeOutput = encoder.beginStructure(descriptor)
        LicenseInfo.`write$Self`(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }


    override fun deserialize(decoder: Decoder): LicenseInfo {
        var bitMask0 = 0
        var local0: String? = null
        var local1: String? = null
        var local2: String? = null
        var local3: String? = null
        val inputClass = decoder.beginStructure(descriptor)
        // A sequential decoder supplies every element in order, so all four are read directly and
        // the all-ones mask marks each one as seen.
        if (inputClass.decodeSequentially()) {
            local0 = inputClass.decodeStringElement(descriptor, 0)
            local1 = inputClass.decodeStringElement(descriptor, 1)
            local2 = inputClass.decodeStringElement(descriptor, 2)
            local3 = inputClass.decodeNullableSerializableElement(descriptor, 3, StringSerializer)
            bitMask0 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = inputClass.decodeElementIndex(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        local0 = inputClass.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        local1 = inputClass.decodeStringElement(descriptor, 1)
                        bitMask0 = bitMask0 or 2
                    }
                    2 -> {
                        local2 = inputClass.decodeStringElement(descriptor, 2)
                        bitMask0 = bitMask0 or 4
                    }
                    3 -> {
                        // The value read so far is passed as the previous value for this nullable
                        // element.
                        local3 = inputClass.decodeNullableSerializableElement(descriptor, 3, StringSerializer, local3)
                        bitMask0 = bitMask0 or 8
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        inputClass.endStructure(descriptor)
        // The mask lets the constructor tell absent elements from present ones; for example,
        // seeing only elements 0 and 2 gives 1 or 4 = 5.
        return LicenseInfo(bitMask0, local0, local1, local2, local3, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> =
            arrayOf(StringSerializer, StringSerializer, StringSerializer, StringSerializer.nullable)

    /**
     * Fills eight slots in two runs, the second starting at the index the first one returned; the
     * cast relies on both runs filling every slot.
     */
    private fun decodeTable(): Array<String> {
        val table = arrayOfNulls<String>(8)
        val next = decodeChunks("", 7, 108, table, 0)
        decodeChunks("", 7, 27, table, next)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /**
     * Decodes consecutive chunks of encoded into table slots, starting at start, and returns the
     * next free index. For example, with firstLength 3 and six characters whose fourth has code 2,
     * characters 0–2 and 4–5 become two entries and start + 2 is returned.
     */
    private fun decodeChunks(encoded: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var offset = 0
        while (true) {
            table[index++] = decode(seed, maskSingleChar(encoded.substring(offset, offset + length)))
            offset += length
            if (offset >= encoded.length) {
                return index
            }
            // the length of the next chunk is stored in the character preceding it
            length = encoded[offset].code
            offset++
        }
    }

    /**
     * Only one-character chunks get this extra XOR before decode; longer chunks pass through
     * unchanged.
     */
    private fun maskSingleChar(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x33).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with seed xor a key picked by its position modulo 7, so position 9
     * uses branch 2; interning lets equal entries share one instance.
     */
    private fun decode(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val key = when (i % 7) {
                0 -> 27
                1 -> 104
                2 -> 106
                3 -> 120
                4 -> 49
                5 -> 5
                else -> 51
            }
            chars[i] = (chars[i].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
