/*
 * Encodes the "skipUpdate" message, which names a plugin and the version to skip; write emits the
 * base part, then the two strings.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
@SerialName(value = "skipUpdate")
class SkipUpdateAction private constructor(val pluginId: String, val version: String) : BaseMessage() {

  companion object {
    @JvmStatic
    fun write(self: SkipUpdateAction, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseMessage.doWrite(self, output, serialDesc)
      // The indices follow the property order in the descriptor, pluginId 0 and version 1, so
      // swapping them would mislabel the strings.
      output.encodeStringElement(serialDesc, 0, self.pluginId)
      output.encodeStringElement(serialDesc, 1, self.version)
    }
  }
}
