/*
 * Encodes a BuildNumber as one string primitive and decodes it back. Decoding reads the string
 * through InterningStringSerializer, then hands it with the BuildNumber constructor to a weak
 * interning cache shared by every call on this object.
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

  /**
   * The STRING kind must match encodeString in serialize and the string read in deserialize.
   */
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("BuildNumber", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: BuildNumber) {
    encoder.encodeString(value.value)
  }

  override fun deserialize(decoder: Decoder): BuildNumber {
    val s = InterningStringSerializer.deserialize(decoder)
    return cache.intern(s, ::BuildNumber)
  }
}
