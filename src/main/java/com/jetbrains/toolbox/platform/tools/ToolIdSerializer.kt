/*
 * Encodes ToolId as its plain value string and decodes it back through an interning string read
 * plus a shared ToolId cache.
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

internal object ToolIdSerializer : KSerializer<ToolId> {

    private val cache = WeakInterningCache<ToolId>()
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ToolId", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ToolId) {
        // Only value is written, so the encoded form is exactly the string that deserialize reads
        // back.
        encoder.encodeString(value.value)
    }

    override fun deserialize(decoder: Decoder): ToolId {
        val internedString = InterningStringSerializer.deserialize(decoder)
        // The ToolId constructor is handed to the cache instead of being called directly.
        return cache.intern(internedString, ::ToolId)
    }
}
