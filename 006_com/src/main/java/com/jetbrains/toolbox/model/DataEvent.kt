/*
 * Carries a keyed JSON payload and an integer level, which default to empty JSON and 1.
 * IntOptionEntrySerializer encodes it by calling writeSelf between beginStructure and
 * endStructure.
 */
package com.jetbrains.toolbox.model

import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer
import com.jetbrains.toolbox.emptyJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable(with = IntOptionEntrySerializer::class)
data class DataEvent(
  override val key: String,
  override var value: JsonObject = emptyJson(),
  val level: Int = 1
) : EventPayload() {

  companion object {
    @JvmStatic
    fun writeSelf(self: DataEvent, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      output.encodeStringElement(serialDesc, 0, self.key)
      // Fields equal to their defaults are skipped unless the encoder asks for defaults, so a
      // reader must fill them back in; the key is always written.
      if (self.value != emptyJson() || output.shouldEncodeElementDefault(serialDesc, 1)) output.encodeSerializableElement(serialDesc, 1, JsonObjectSerializer, self.value)
      if (self.level != 1 || output.shouldEncodeElementDefault(serialDesc, 2)) output.encodeIntElement(serialDesc, 2, self.level)
    }
  }
}
