/*
 * Reads and writes VmOptionsConfig as a structure of four optional elements: two lists of Label
 * entries, then two strings. serialize delegates element output to VmOptionsConfig.write between
 * beginStructure and endStructure. deserialize collects up to four values in nullable locals and
 * sets one bit per element read. It passes both the values and the mask to the marker constructor,
 * which fills in defaults for unset bits. The element order in the descriptor, the child
 * serializers, write and the index cases here must all agree.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object VmOptionsConfigSerializer : GeneratedSerializer<VmOptionsConfig> {
    /**
     * Must be initialised before descriptor, which reads entries 4, 6, 7, 0 and 3 from it.
     */
    private val strings: Array<String?> = decodeStrings()

    /**
     * Serial name at strings[4] with four elements; the true flag makes each optional, matching
     * the defaults in VmOptionsConfig. Element indexes follow the addElement order: 0 and 1 are
     * the lists, 2 and 3 the strings.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4]!!, this, 4).apply {
        addElement(strings[6]!!, true)
        addElement(strings[7]!!, true)
        addElement(strings[0]!!, true)
        addElement(strings[3]!!, true)
    }

    /**
     * Listed in element index order, so position 0 pairs with element 0.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(ListSerializer(EntrySerializer), ListSerializer(EntrySerializer), String.serializer(), String.serializer())

    /**
     * VmOptionsConfig has no type parameters; the inherited default is kept.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, value: VmOptionsConfig) {
        val output = encoder.beginStructure(descriptor)
        // Element writing, including skipping default values, lives in the companion so this
        // serializer only frames the structure.
        VmOptionsConfig.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): VmOptionsConfig {
        // Bits 1, 2, 4 and 8 stand for elements 0 to 3; e.g. reading only elements 0 and 2 gives
        // 5.
        var seen = 0
        var temporaryCopyDirectories: List<Label>? = null
        var temporaryNewDirectories: List<Label>? = null
        var additionalVmoptionsContent: String? = null
        var vmoptionsEnvironmentVariable: String? = null
        val input = decoder.beginStructure(descriptor)
        // Here the decoder promises that all four elements arrive in index order, so no index loop
        // is needed.
        if (input.decodeSequentially()) {
            // Elements come in order, so every bit is marked as seen
            seen = Int.MAX_VALUE

            temporaryCopyDirectories = input.decodeSerializableElement(descriptor, 0, ListSerializer(EntrySerializer))
            temporaryNewDirectories = input.decodeSerializableElement(descriptor, 1, ListSerializer(EntrySerializer))
            additionalVmoptionsContent = input.decodeStringElement(descriptor, 2)
            vmoptionsEnvironmentVariable = input.decodeStringElement(descriptor, 3)
        } else {
            var sTemporaryCopyDirectories = true
            loop@ while (sTemporaryCopyDirectories) {
                // Indexes may come in any order and any subset; each case sets only its own bit.
                val index = input.decodeElementIndex(descriptor)
                // An index outside 0 to 3 throws UnknownFieldException and stops decoding.
                when (index) {
                    CompositeDecoder.DECODE_DONE -> sTemporaryCopyDirectories = false
                    0 -> {
                        // `temporaryCopyDirectories` property
                        temporaryCopyDirectories = input.decodeSerializableElement(
                            descriptor,
                            0,
                            ListSerializer(EntrySerializer),
                            temporaryCopyDirectories
                        )
                        // Marking this property as `seen` in the bit mask
                        seen = seen or 1
                    }
                    1 -> {
                        // `temporaryNewDirectories` property
                        temporaryNewDirectories = input.decodeSerializableElement(
                            descriptor,
                            1,
                            ListSerializer(EntrySerializer),
                            temporaryNewDirectories
                        )
                        // Marking this property as `seen` in the bit mask
                        seen = seen or 2
                    }
                    2 -> {
                        // `additionalVmoptionsContent` property
                        additionalVmoptionsContent = input.decodeStringElement(descriptor, 2)
                        // Marking this property as `seen` in the bit mask
                        seen = seen or 4
                    }
                    3 -> {
                        // `vmoptionsEnvironmentVariable` property
                        vmoptionsEnvironmentVariable = input.decodeStringElement(descriptor, 3)
                        // Marking this property as `seen` in the bit mask
                        seen = seen or 8
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Closed only after the loop or the ordered pass has consumed every element.
        input.endStructure(descriptor)
        // A null local with its bit unset becomes the default; with the bit set, the value is used
        // as read.
        return VmOptionsConfig(
            seen1 = seen,
            temporaryCopyDirectoryEntries = temporaryCopyDirectories,
            temporaryNewDirectoryEntries = temporaryNewDirectories,
            additionalVmoptionsContent = additionalVmoptionsContent,
            vmoptionsEnvironmentVariable = vmoptionsEnvironmentVariable,
            serializationConstructorMarker = null
        )
    }
}

/**
 * Cycled by position modulo 7 in unscramble.
 */
private val MASK = intArrayOf(95, 94, 109, 73, 90, 88, 82)

// Rebuilds the string table from two packed parts; after the first entry, each entry is preceded by its length
private fun decodeStrings(): Array<String?> {
    // Eight slots shared by both parts; the second part starts where the first stopped.
    val strings = arrayOfNulls<String>(8)
    val count = unpack("", 0x1c, 72, strings, 0)
    unpack("", 0x1a, 45, strings, count)
    return strings
}

/**
 * Stores each run in the next slot; after a run, the code of the following character gives the
 * next run's length, until the packed text is used up.
 */
private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var offset = 0
    while (true) {
        into[count++] = unscramble(key, packed.substring(offset, offset + length).toCharArray())
        offset += length
        if (offset >= packed.length) {
            return count
        }
        length = packed[offset].code
        offset++
    }
}

/**
 * Same XOR scheme as the other files, with this file's own key mix and extra constant for
 * one-character entries.
 */
private fun unscramble(key: Int, chars: CharArray): String {
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x52).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor MASK[index % 7])).toChar()
    }
    return String(chars).intern()
}
