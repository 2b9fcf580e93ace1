/*
 * Serializes image ids as plain strings and records each id it writes or reads in the shared
 * tracking channel.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.platform.image.internal.ImageId

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class PersistentImageIdSerializer : KSerializer<ImageId> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("imageId", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: ImageId) = encoder.encodeString(value.value).also {
    // The channel is unlimited, so trySend does not suspend; also returns the encoded or decoded
    // value unchanged.
    trackedImageIds.trySend(value)
  }

  override fun deserialize(decoder: Decoder): ImageId = ImageId(decoder.decodeString()).also {
    trackedImageIds.trySend(it)
  }
}
