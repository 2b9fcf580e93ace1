/*
 * Converts ImageData to and from one string. serialize writes the media type and the base64
 * content. deserialize matches the text against a regex, maps the media type back to an ImageType
 * by comparing presentations, and decodes the payload. Text that does not match, or an unknown
 * type, fails with SerializationException.
 */
package com.jetbrains.toolbox.tools.image

import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes an image as a base64 data URL ("data:image/png;base64,...") and reads it back.
 */
class ImageDataSerializer : KSerializer<ImageData> {
  /**
   * Declared as a primitive string, so every format stores the image as a single string value.
   */
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("com.jetbrains.toolbox.tools.image.ImageData", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: ImageData) {
    encoder.encodeString("data:${value.type.mediaType.presentation()};base64,${Base64.getEncoder().encodeToString(value.content)}")
  }

  override fun deserialize(decoder: Decoder): ImageData {
    val text = decoder.decodeString()
    val match = dataUrl.matchEntire(text) ?: throw SerializationException("Not a base64 data URL of an image")
    // The lookup compares presentation() strings, the same form that serialize writes.
    val type = ImageType.entries.firstOrNull { it.mediaType.presentation() == match.groupValues[1] }
      ?: throw SerializationException("Unsupported image type ${match.groupValues[1]}")
    // Java's Base64 decoder throws IllegalArgumentException on an invalid payload.
    return ImageData(Base64.getDecoder().decode(match.groupValues[2]), type)
  }

  private companion object {
    /**
     * Group 1 is the media type, up to the first ';' or ','. Group 2 is the rest. DOT_MATCHES_ALL
     * lets the payload contain line breaks.
     */
    val dataUrl = Regex("data:([^;,]+);base64,(.*)", RegexOption.DOT_MATCHES_ALL)
  }
}
