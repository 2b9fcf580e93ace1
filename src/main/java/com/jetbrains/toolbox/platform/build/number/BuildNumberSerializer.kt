/*
 * Converts BuildNumber to and from its raw string; decoding reads the string through
 * InterningStringSerializer and passes it to a cache shared by every decode on this singleton.
 */
package com.jetbrains.toolbox.platform.build.number

import com.jetbrains.libraries.ex.serialization.InterningStringSerializer
import com.jetbrains.libraries.ex.serialization.WeakInterningCache
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object BuildNumberSerializer : KSerializer<BuildNumber> {

    private val cache = WeakInterningCache<BuildNumber>()

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("BuildNumber", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: BuildNumber) {
        // Only the raw string is written, matching the STRING descriptor.
        encoder.encodeString(value.value)
    }

    override fun deserialize(decoder: Decoder): BuildNumber {
        val internedString = InterningStringSerializer.deserialize(decoder)
        // The constructor reference is the factory the cache uses to build a BuildNumber.
        return cache.intern(internedString, ::BuildNumber)
    }
}
