/*
 * Encodes VcsType as its ordinal against a one-entry enum descriptor, and decodes by using the
 * decoded ordinal as an index into VcsType.values().
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

object VcsTypeSerializer : GeneratedSerializer<VcsType> {
    override val descriptor: SerialDescriptor
    init {
        val serialDesc = EnumDescriptor("", 1)
        serialDesc.addElement("", false)
        descriptor = serialDesc
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf()
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun deserialize(decoder: Decoder): VcsType {
        // The decoded ordinal indexes values() directly, so the constant order in VcsType must
        // match the descriptor entries.
        return VcsType.values()[decoder.decodeEnum(descriptor)]
    }

    override fun serialize(encoder: Encoder, value: VcsType) {
        // Only the ordinal is written, so reordering the VcsType constants changes what existing
        // data decodes to.
        encoder.encodeEnum(descriptor, value.ordinal)
    }

}
