/*
 * Maps ReportEntry to and from the serialization library's Encoder and Decoder using a descriptor
 * with seven elements. serialize brackets ReportEntry.writeSelf between beginStructure and
 * endStructure. deserialize reads elements either in fixed order or by index and records each one
 * read as a bit in a mask. It then hands that mask to ReportEntry's marker constructor, which
 * applies defaults and checks the required fields. Element names come from a private string table
 * filled in init, which runs before descriptor is initialised because it is declared first.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.LongSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.ERROR)
object ReportEntrySerializer : GeneratedSerializer<ReportEntry> {

    /**
     * Assigned once in init; descriptor reads indices 0 to 10 of it, so all 11 slots must be
     * filled before descriptor is created.
     */
    private val _strings: Array<String>

    // Builds the string table from its two encoded parts.
    init {
        val result = arrayOfNulls<String>(11)
        var count = 0
        var string = ""
        var length = string.length
        // As in ReportEntry, the first piece is 5 chars long and every later length comes from a
        // prefix char, but here the key is 87.
        var partLength = 5
        var index = -1
        var key = 87
        var secondPart = false
        index++
        var part = string.substring(index, index + partLength)
        while (true) {
            result[count++] = decode(key, mask(part))
            index += partLength
            if (index < length) {
                partLength = string[index].code
            } else if (secondPart) {
                break
            } else {
                // Switches to the second part with key 123 and a first piece of 5 chars; running
                // out of this part ends the loop.
                string = ""
                length = string.length
                partLength = 5
                index = -1
                key = 123
                secondPart = true
            }
            index++
            part = string.substring(index, index + partLength)
        }
        @Suppress("UNCHECKED_CAST")
        _strings = result as Array<String>
    }

    /**
     * The seven addElement calls fix the indices 0–6 that writeSelf and deserialize use. The flag
     * marks an element as optional: only elements 0 and 1 are required, which matches the
     * constructor throwing when bit 1 or 2 is clear.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(_strings[3], this, 7).apply {
        addElement(_strings[9], false)
        addElement(_strings[0], false)
        addElement(_strings[10], true)
        addElement(_strings[2], true)
        addElement(_strings[6], true)
        addElement(_strings[7], true)
        addElement(_strings[1], true)
    }

    override fun serialize(encoder: Encoder, value: ReportEntry) {
        // Elements may only be written between beginStructure and endStructure on the same
        // descriptor.
        val output = encoder.beginStructure(descriptor)
        ReportEntry.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    @Suppress("DEPRECATION_ERROR")
    override fun deserialize(decoder: Decoder): ReportEntry {
        // Collects one bit per element read, in the same layout ReportEntry's marker constructor
        // tests.
        var bitField0: Int = 0
        var source: StringPair? = null
        var target: Payload? = null
        var stringFieldChannel: String? = null
        var stringFieldDeviceId: String? = null
        var stringFieldNote: String? = null
        var stringFieldLocale: String? = null
        // A placeholder that the constructor ignores unless bit 0x40 is set.
        var timestamp: Long = 0L
        val input = decoder.beginStructure(descriptor)
        // In sequential mode the decoder supplies every element in index order, so all seven are
        // read and Int.MAX_VALUE marks every low bit as present.
        if (input.decodeSequentially()) {
            source = input.decodeSerializableElement(descriptor, 0, StringPairSerializer)
            target = input.decodeSerializableElement(descriptor, 1, PayloadSerializer)
            stringFieldChannel = input.decodeStringElement(descriptor, 2)
            stringFieldDeviceId = input.decodeStringElement(descriptor, 3)
            stringFieldNote = input.decodeStringElement(descriptor, 4)
            stringFieldLocale = input.decodeStringElement(descriptor, 5)
            timestamp = input.decodeLongElement(descriptor, 6)
            bitField0 = Int.MAX_VALUE
        } else {
            while (true) {
                // In indexed mode elements may arrive in any order or be missing, and -1 ends the
                // structure. A repeated index overwrites the earlier value; for source and target,
                // the earlier value is passed to the decoder as the previous value.
                when (val element: Int = input.decodeElementIndex(descriptor)) {
                    -1 -> break
                    0 -> {
                        source = input.decodeSerializableElement(descriptor, 0, StringPairSerializer, source)
                        bitField0 = bitField0 or 1
                    }
                    1 -> {
                        target = input.decodeSerializableElement(descriptor, 1, PayloadSerializer, target)
                        bitField0 = bitField0 or 2
                    }
                    2 -> {
                        stringFieldChannel = input.decodeStringElement(descriptor, 2)
                        bitField0 = bitField0 or 4
                    }
                    3 -> {
                        stringFieldDeviceId = input.decodeStringElement(descriptor, 3)
                        bitField0 = bitField0 or 8
                    }
                    4 -> {
                        stringFieldNote = input.decodeStringElement(descriptor, 4)
                        bitField0 = bitField0 or 16
                    }
                    5 -> {
                        stringFieldLocale = input.decodeStringElement(descriptor, 5)
                        bitField0 = bitField0 or 32
                    }
                    6 -> {
                        timestamp = input.decodeLongElement(descriptor, 6)
                        bitField0 = bitField0 or 64
                    }
                    else -> throw UnknownFieldException(element)
                }
            }
        }
        input.endStructure(descriptor)
        // The null marker only selects the deserializing constructor.
        return ReportEntry(bitField0, source, target, stringFieldChannel, stringFieldDeviceId, stringFieldNote, stringFieldLocale, timestamp, null)
    }

    /**
     * The order must match the descriptor's element indices: two nested serializers, four strings,
     * then a long.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringPairSerializer, PayloadSerializer, StringSerializer, StringSerializer, StringSerializer, StringSerializer, LongSerializer)
    }

    /**
     * A single-char piece gets an extra xor with 0x7f; longer pieces are returned unchanged.
     */
    private fun mask(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7f).toChar()
        }
        return chars
    }

    /**
     * Same scheme as in ReportEntry but with this object's own seven salts; each char is xored
     * with key xor salt, and the result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 40
                1 -> 102
                2 -> 90
                3 -> 69
                4 -> 123
                5 -> 87
                else -> 127
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
