package com.jetbrains.toolbox.platform.image.internal

import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.jetbrains.annotations.ApiStatus

/**
 * Every image id written or read by [PersistentImageIdSerializer]; the image manager reads them to
 * know which cached images are still in use. Unbounded, so trySend never drops an id.
 */
@ApiStatus.Internal
internal val trackedImageIds = Channel<ImageId>(Channel.UNLIMITED)

/**
 * Serializer dla [ImageId] — serializuje jako zwykły String.
 *
 * Każdy zapisany lub odczytany identyfikator trafia do kanału śledzonych identyfikatorów.
 */
@ApiStatus.Internal
class PersistentImageIdSerializer : KSerializer<ImageId> {

  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("imageId", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: ImageId) {
    encoder.encodeString(value.id)
    // trySend never suspends, so serialization continues even when the channel refuses the id,
    // which then goes untracked.
    trackedImageIds.trySend(value)
  }

  override fun deserialize(decoder: Decoder): ImageId {
    // Ids are tracked on read as well, so ids loaded from stored data are recorded too.
    val id = ImageId(decoder.decodeString())
    trackedImageIds.trySend(id)
    return id
  }
}
