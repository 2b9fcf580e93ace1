/*
 * Maps a DataUri to one plain string and back for kotlinx.serialization, writing out its value
 * unchanged and wrapping a decoded string in a new DataUri.
 */
package com.jetbrains.toolbox.platform.mime.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object DataUriSerializer : KSerializer<DataUri> {

    /**
     * The primitive STRING kind lets formats such as JSON write a bare string instead of an
     * object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("DataUri", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DataUri) {
        encoder.encodeString(value.value)
    }

    override fun deserialize(decoder: Decoder): DataUri {
        return DataUri(decoder.decodeString())
    }
}
