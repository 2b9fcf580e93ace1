package com.jetbrains.toolbox.platform.image.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
private class StoredIdImage(
  val light: @Serializable(with = PersistentImageIdSerializer::class) ImageId? = null,
  val dark: @Serializable(with = PersistentImageIdSerializer::class) ImageId? = null,
)

/**
 * Stores an [Image.IdImage] as its light and dark image ids; the ids go through
 * [PersistentImageIdSerializer], so the image manager sees them as in use.
 */
object IdImageSerializer : KSerializer<Image.IdImage> {
  private val stored = StoredIdImage.serializer()

  override val descriptor: SerialDescriptor = SerialDescriptor("IdImage", stored.descriptor)

  override fun serialize(encoder: Encoder, value: Image.IdImage) {
    encoder.encodeSerializableValue(stored, StoredIdImage(value.lightImageId, value.darkImageId))
  }

  override fun deserialize(decoder: Decoder): Image.IdImage {
    val image = decoder.decodeSerializableValue(stored)
    return Image.IdImage(image.light, image.dark)
  }
}
