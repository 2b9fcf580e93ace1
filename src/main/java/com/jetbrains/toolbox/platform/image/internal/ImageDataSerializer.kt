/*
 * Turns ImageData into a surrogate holding its type, mask flag and base64 text, so the bytes fit a
 * text format such as the JSON image cache, and turns that surrogate back into ImageData. Both
 * directions use the one surrogate serializer, so the written and read shapes match.
 */
package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageType
import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes image data as its format, whether it is a mask, and its bytes in base64. */
class ImageDataSerializer : KSerializer<ImageData> {
  /**
   * A missing mask field decodes as false, giving a plain image.
   */
  @Serializable
  @SerialName("ImageData")
  private class Surrogate(val type: ImageType, val mask: Boolean = false, val data: String)

  override val descriptor: SerialDescriptor = Surrogate.serializer().descriptor

  override fun serialize(encoder: Encoder, value: ImageData) {
    encoder.encodeSerializableValue(
      Surrogate.serializer(),
      Surrogate(value.type, value.withMask, Base64.getEncoder().encodeToString(value.bytes)),
    )
  }

  override fun deserialize(decoder: Decoder): ImageData {
    val surrogate = decoder.decodeSerializableValue(Surrogate.serializer())
    // Text that is not valid base64 makes the decoder throw.
    return ImageData(Base64.getDecoder().decode(surrogate.data), surrogate.type, surrogate.mask)
  }
}
