/*
 * Encodes the "getSettings" message: write passes the base part to BaseMessage.doWrite, then adds
 * the settings flag as element 0.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
@SerialName(value = "getSettings")
class GetSettingsAction(val settings: Boolean = false) : BaseMessage() {

  companion object {
    @JvmStatic
    fun write(self: GetSettingsAction, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseMessage.doWrite(self, output, serialDesc)
      // the default value is written only when the format asks for defaults
      if (self.settings || output.shouldEncodeElementDefault(serialDesc, 0)) {
        output.encodeBooleanElement(serialDesc, 0, self.settings)
      }
    }
  }
}
