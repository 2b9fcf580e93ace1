/*
 * Reads and writes NamedValue as a two-element structure: a required name at index 0 and an
 * optional value at index 1, both strings. serialize opens the structure and delegates field
 * output to NamedValue.write. deserialize collects the fields into nullable locals plus a seen1
 * bitmask and hands them to NamedValue's four-argument constructor, which checks the name and
 * decides whether the value is kept. How far the read loop goes depends on whether
 * AppItem.controlFlag() returns null, which is checked once at the start of each call.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object NamedValueSerializer: GeneratedSerializer<NamedValue> {
    private val strings = decodeStrings()

    /**
     * This initializer needs strings already decoded, which holds because strings is declared
     * first; the second argument to addElement marks the value as optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[5], this, 2).also { d ->
        d.addElement(strings[0], false)
        d.addElement(strings[1], true)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer)

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, obj: NamedValue) {
        val output = encoder.beginStructure(descriptor)
        NamedValue.write(obj, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): NamedValue {
        val flag = AppItem.controlFlag()
        var seen1 = 0
        var item0: String? = null
        var item1: String? = null

        val input = decoder.beginStructure(descriptor)

        // With a non-null flag this loops until DECODE_DONE, reading whichever index comes next.
        // With a null flag it stops after the first read of element 1, so input that gives index 1
        // first ends the loop without the name, and the constructor then throws
        // MissingFieldException.
        fun loop() {
            loop@ while (true) {
                when (val i = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        item0 = input.decodeStringElement(descriptor, 0)
                        seen1 = seen1 or 0x1
                        // without the flag the second element is read right after the first
                        if (flag != null) continue@loop
                    }
                    // Index 1 falls through to the shared read of the value below.
                    1 -> {}
                    else -> throw UnknownFieldException(i)
                }
                item1 = input.decodeStringElement(descriptor, 1)
                seen1 = seen1 or 0x2
                if (flag == null) break@loop
            }
        }

        // In sequential mode elements arrive in descriptor order, so both are read directly and
        // seen1 is set to all bits rather than tracked per field.
        if (input.decodeSequentially()) {
            item0 = input.decodeStringElement(descriptor, 0)
            item1 = input.decodeStringElement(descriptor, 1)
            seen1 = Int.MAX_VALUE
            // With a null flag the loop still runs after the sequential reads and processes any
            // further indices the decoder reports.
            if (flag == null) loop()
        } else {
            loop()
        }
        input.endStructure(descriptor)
        return NamedValue(
            seen1,
            item0,
            item1,
            null
        )

    }

    // The strings are stored encoded in two runs; every segment after the first
    // of a run is prefixed by its length.
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(6)
        var count = 0
        for ((encoded, firstLength, key) in listOf(Triple("", 2, 92), Triple("", 7, 111))) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                result[count++] = decode(key, encoded.substring(index, index + length))
                index += length
                if (index >= encoded.length) break
                length = encoded[index].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun decode(key: Int, segment: String): String {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            // One-character segments get an extra XOR with 0x55 first.
            chars[0] = (chars[0].code xor 0x55).toChar()
        }
        for (i in chars.indices) {
            // For key 92 position 0 is XORed with 92 xor 107 = 55.
            val mask = when (i % 7) {
                0 -> 107
                1 -> 21
                2 -> 94
                3 -> 3
                4 -> 18
                5 -> 53
                else -> 85
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
