/*
 * Converts FileEntry values to and from kotlinx.serialization formats as a structure of three
 * required elements: a string, a long and a list of PluginAction items read through
 * ActionSerializer. The descriptor takes its serial name and element names from the lazily built
 * strings table when the object is created. Encoding hands field writing to FileEntry.write.
 * Decoding collects elements into locals, records which ones arrived in the seen1 bitmask and
 * passes both to FileEntry's bitmask constructor.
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
object FileEntrySerializer : GeneratedSerializer<FileEntry> {
    /**
     * Seven keys are cycled by character position in unmask, so position 7 reuses the key of
     * position 0.
     */
    private val xorKeys = intArrayOf(106, 56, 81, 48, 66, 86, 100)

    // Masked string table: two segments of length-prefixed chunks, each segment unmasked with its own code
    private val strings: Array<String> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val res = mutableListOf<String>()
        var s = ""
        var len = 9
        var code = 16
        var secondSegment = false
        var o = 0
        while (true) {
            res.add(unmask(code, toChars(s.substring(o, o + len))))
            o += len
            if (o < s.length) {
                len = s[o].code
                o++
            } else if (!secondSegment) {
                s = ""
                len = 7
                code = 26
                o = 0
                secondSegment = true
            } else {
                break
            }
        }
        res.toTypedArray()
    }

    /**
     * Element indices follow addElement order (0, 1, 2) and must match the indices in deserialize
     * and childSerializers. The false flag marks every element as required, and reading strings[4]
     * needs a table of at least five entries.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 3).apply {
        addElement(strings[4], false)
        addElement(strings[2], false)
        addElement(strings[0], false)
    }

    override fun serialize(encoder: Encoder, value: FileEntry) {
        val output = encoder.beginStructure(descriptor)
        FileEntry.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): FileEntry {
        var seen1: Int = 0
        var local0: String? = null
        var local1: Long = 0
        var local2: List<PluginAction?>? = null
        val structureDecoder = decoder.beginStructure(descriptor)
        // A format that decodes sequentially supplies every element in declaration order without
        // indices, so all three are read directly and all seen1 bits are set.
        if (structureDecoder.decodeSequentially()) {
            local0 = structureDecoder.decodeStringElement(descriptor, 0)
            local1 = structureDecoder.decodeLongElement(descriptor, 1)
            local2 = structureDecoder.decodeSerializableElement(descriptor, 2, ListSerializer(ActionSerializer))
            seen1 = Int.MAX_VALUE
        } else {
            mainLoop@ while (true) {
                // Otherwise elements may arrive in any order or be absent, and each one sets its
                // own bit. For example, if only elements 0 and 2 arrive, seen1 is 1 or 4 = 5.
                val next = structureDecoder.decodeElementIndex(descriptor)
                when (next) {
                    0 -> {
                        local0 = structureDecoder.decodeStringElement(descriptor, 0)
                        seen1 = seen1 or 0x00000001
                    }
                    1 -> {
                        local1 = structureDecoder.decodeLongElement(descriptor, 1)
                        seen1 = seen1 or 0x00000002
                    }
                    2 -> {
                        local2 = structureDecoder.decodeSerializableElement(descriptor, 2, ListSerializer(ActionSerializer), local2)
                        seen1 = seen1 or 0x00000004
                    }
                    CompositeDecoder.DECODE_DONE -> break@mainLoop
                    else -> throw UnknownFieldException(next)
                }
            }
        }
        structureDecoder.endStructure(descriptor)
        return FileEntry(seen1, local0, local1, local2, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), Long.serializer(), ListSerializer(ActionSerializer))

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character chunk gets an extra XOR before unmask, while longer chunks pass through
        // unchanged.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x64).toChar()
        return chars
    }

    private fun unmask(code: Int, chars: CharArray): String {
        for (idx in chars.indices) {
            // The key for each character combines the segment code with the cycled key. XOR
            // reverses itself, so applying the same key again restores the character.
            chars[idx] = (chars[idx].code xor (code xor xorKeys[idx % 7])).toChar()
        }
        return String(chars).intern()
    }
}
