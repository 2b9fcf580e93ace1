/*
 * Carries a keyed JSON payload with an enabled flag, which default to empty JSON and true.
 * writeSelf writes key, value and enabled as element indices 0, 1 and 2 in that order.
 */
package com.jetbrains.toolbox.model

import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer
import com.jetbrains.toolbox.emptyJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
data class StateEvent(
  override val key: String,
  override var value: JsonObject = emptyJson(),
  val enabled: Boolean = true
) : EventPayload() {
  companion object {
    @JvmStatic
    fun writeSelf(self: StateEvent, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      output.encodeStringElement(serialDesc, 0, self.key)
      if (self.value != emptyJson() || output.shouldEncodeElementDefault(serialDesc, 1)) output.encodeSerializableElement(serialDesc, 1, JsonObjectSerializer, self.value)
      // enabled is written only when it is false or when the encoder asks for defaults.
      if (!self.enabled || output.shouldEncodeElementDefault(serialDesc, 2)) output.encodeBooleanElement(serialDesc, 2, self.enabled)
    }
  }

}
