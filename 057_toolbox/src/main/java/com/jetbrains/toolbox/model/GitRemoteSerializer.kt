/*
 * Reads and writes GitRemote as a two-element structure: element 0 is the required URL string and
 * element 1 is the optional VcsType. serialize opens the structure and hands the field writing to
 * GitRemote.write. deserialize does the reverse and records which elements it has seen in a bit
 * mask. A missing URL raises MissingFieldException, a missing type becomes VcsType.Git, and an
 * unknown index raises UnknownFieldException.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object GitRemoteSerializer : GeneratedSerializer<GitRemote> {
    override val descriptor: SerialDescriptor
    init {
        // The second element is flagged optional to match the defaulted type parameter, while the
        // URL stays required.
        val serialDesc = PluginGeneratedSerialDescriptor("", this, 2)
        serialDesc.addElement("", false)
        serialDesc.addElement("", true)
        descriptor = serialDesc
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The array order must match the element indices: the string for 0, VcsType for 1.
        return arrayOf(StringSerializer, VcsTypeSerializer)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun deserialize(decoder: Decoder): GitRemote {
        var bitMask0 = 0
        var local0: String? = null
        var local1: VcsType? = null
        val input = decoder.beginStructure(descriptor)
        // In sequential mode the decoder supplies every element in index order, so both are read
        // without looking up indices.
        if (input.decodeSequentially()) {
            local0 = input.decodeStringElement(descriptor, 0)
            bitMask0 = bitMask0 or 1
            local1 = input.decodeSerializableElement(descriptor, 1, VcsTypeSerializer)
            bitMask0 = bitMask0 or 2
        } else {
            // Otherwise elements arrive in any order until -1. A repeated index overwrites the
            // earlier value, and the previous type is passed back to the decoder.
            index@ while (true) {
                when (val index = input.decodeElementIndex(descriptor)) {
                    -1 -> break@index
                    0 -> {
                        local0 = input.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        local1 = input.decodeSerializableElement(descriptor, 1, VcsTypeSerializer, local1)
                        bitMask0 = bitMask0 or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Bit 1 marks the URL, so this check ensures local0 is set before the !! below; bit 2 is
        // never checked because the type falls back to Git.
        if (bitMask0 and 1 == 0) throw MissingFieldException("")
        return GitRemote(
            local0!!,
            local1 ?: VcsType.Git)
    }

    override fun serialize(encoder: Encoder, value: GitRemote) {
        val output = encoder.beginStructure(descriptor)
        GitRemote.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

}
