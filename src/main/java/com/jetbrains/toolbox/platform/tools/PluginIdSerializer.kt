/*
 * Serializes PluginId as a bare string and, on decoding, passes each string through a shared cache
 * so repeated ids can reuse one PluginId object.
 */
package com.jetbrains.toolbox.platform.tools

import com.jetbrains.libraries.ex.serialization.InterningStringSerializer
import com.jetbrains.libraries.ex.serialization.WeakInterningCache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object PluginIdSerializer : KSerializer<PluginId> {

    /**
     * Shared by every deserialize call on this singleton object.
     */
    private val cache = WeakInterningCache<PluginId>()
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PluginId", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: PluginId) {
        encoder.encodeString(value.id)
    }

    override fun deserialize(decoder: Decoder): PluginId {
        // The string is read through InterningStringSerializer before the cache receives it along
        // with the PluginId constructor.
        val internedString = InterningStringSerializer.deserialize(decoder)
        return cache.intern(internedString, ::PluginId)
    }
}
