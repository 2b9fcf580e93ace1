/*
 * Converts PageEntry to and from a three-element structure. Serialize opens the structure and
 * hands field writing to PageEntry.writeSelf. Deserialize reads elements either in fixed order or
 * by reported index, and records each one that arrives as a bit in a mask. The descriptor built at
 * start-up fixes the element order that both directions rely on. Every element is required, so
 * input missing any of them ends in a missing-field exception rather than a partial object.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
internal object PageEntrySerializer : GeneratedSerializer<PageEntry> {
    override val descriptor: SerialDescriptor

    init {
        val buf = "ù #°‰æ±Å¼¥ï‰±â³£â³é€¦ä˜­ğ¼¦è£¥Ü¨âû—á¯‰É«¤Ü¼\ue582\ueb06Ê¶\ue849à±\ue4ce\ue158Ã¹àª¹ı•Ÿ"
        // The serial name and the three element names are slices of one string. The addElement
        // order defines indices 0, 1 and 2, and false marks each element as not optional.
        descriptor = PluginGeneratedSerialDescriptor(buf.substring(16, 23), this, 3).apply {
            addElement(buf.substring(0, 6), false)
            addElement(buf.substring(23, 29), false)
            addElement(buf.substring(6, 12), false)
        }
    }

    override fun childSerializers(): Array<out KSerializer<*>> {
        // The order matches the descriptor indices: ItemAction first, then AppDescriptor, then the
        // label string.
        return arrayOf(EnumOrdinalSerializer, ConnectionInfoSerializer, StringSerializer)
    }

    override fun serialize(encoder: Encoder, value: PageEntry) {
        val output = encoder.beginStructure(descriptor)
        PageEntry.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): PageEntry {
        var local0: ItemAction? = null
        var local1: AppDescriptor? = null
        var local2: String? = null
        var bitMask0 = 0
        decoder.beginStructure(descriptor).run {
            // Sequential mode reads all three elements in order, so the mask is set to all ones
            // and the required-field check below passes.
            if (decodeSequentially()) {
                local0 = decodeSerializableElement(descriptor, 0, EnumOrdinalSerializer)
                local1 = decodeSerializableElement(descriptor, 1, ConnectionInfoSerializer)
                local2 = decodeStringElement(descriptor, 2)
                bitMask0 = 0x7fffffff
            } else {
                loop@ while (true) {
                    when (val index = decodeElementIndex(descriptor)) {
                        -1 -> break@loop
                        0 -> {
                            // Passing the earlier value lets the serializer handle an element that
                            // appears more than once.
                            local0 = decodeSerializableElement(descriptor, 0, EnumOrdinalSerializer, local0)
                            bitMask0 = bitMask0 or 0x1
                        }
                        1 -> {
                            local1 = decodeSerializableElement(descriptor, 1, ConnectionInfoSerializer, local1)
                            bitMask0 = bitMask0 or 0x2
                        }
                        2 -> {
                            local2 = decodeStringElement(descriptor, 2)
                            bitMask0 = bitMask0 or 0x4
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
            endStructure(descriptor)
        }
        // All three elements are required
        if ((bitMask0 and 0x7) != 0x7) throwMissingFieldException(bitMask0, 0x7, descriptor)
        // This is reached only when bits 0x1, 0x2 and 0x4 are all set, as in 0x7 from index mode
        // or 0x7fffffff from sequential mode.
        return PageEntry(local0!!, local1!!, local2!!)
    }

}
