/*
 * Converts okio Path values to and from plain strings, so any serializable field that names this
 * serializer is stored as the path's text.
 */
package com.jetbrains.toolbox.common.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import okio.Path
import okio.Path.Companion.toPath

/** Writes an okio [Path] as its string form and reads it back. */
object OkioPathSerializer : KSerializer<Path> {
  /**
   * The STRING primitive kind makes formats such as JSON write a bare string, not an object.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("okio.Path", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: Path) = encoder.encodeString(value.toString())

  /**
   * The decoded text is parsed with toPath, the reverse of the toString used when writing.
   */
  override fun deserialize(decoder: Decoder): Path = decoder.decodeString().toPath()
}
