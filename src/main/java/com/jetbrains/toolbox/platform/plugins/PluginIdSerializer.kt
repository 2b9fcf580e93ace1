/*
 * Encodes PluginId as a plain primitive string rather than an object with an id field. The
 * descriptor declares the STRING kind to match.
 */
package com.jetbrains.toolbox.platform.plugins

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PluginIdSerializer : KSerializer<PluginId> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PluginId", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: PluginId) = encoder.encodeString(value.id)
    /**
     * Round trip: PluginId("x") encodes as "x" and decodes to an equal PluginId, since data class
     * equality compares id.
     */
    override fun deserialize(decoder: Decoder) = PluginId(decoder.decodeString())
}
