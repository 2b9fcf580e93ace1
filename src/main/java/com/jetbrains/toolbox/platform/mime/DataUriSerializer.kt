/*
 * Encodes a DataUri as its raw string. On decoding, it reads the string through
 * InterningStringSerializer and passes it to a WeakInterningCache with a factory that builds the
 * DataUri.
 */
package com.jetbrains.toolbox.platform.mime

import com.jetbrains.libraries.ex.serialization.InterningStringSerializer
import com.jetbrains.libraries.ex.serialization.WeakInterningCache
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DataUriSerializer : KSerializer<DataUri> {
  private val cache = WeakInterningCache<DataUri>()

  /**
   * A primitive string descriptor lets formats treat a DataUri field as an ordinary string.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("DataUri", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: DataUri) {
    encoder.encodeString(value.value)
  }

  override fun deserialize(decoder: Decoder): DataUri {
    val str = InterningStringSerializer.deserialize(decoder)
    // The lambda receives the decoded string and is the only place a new DataUri is built during
    // decoding.
    return cache.intern(str) { DataUri(it) }
  }
}
