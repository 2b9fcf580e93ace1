/*
 * Encodes the "stopAction" message, whose one name string is written as element 0 after the base
 * part.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
@SerialName(value = "stopAction")
class StopAction private constructor(val name: String) : BaseMessage() {

  companion object {
    @JvmStatic
    fun write(self: StopAction, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseMessage.doWrite(self, output, serialDesc)
      // Neither value has a default, so name is always written, even when empty.
      output.encodeStringElement(serialDesc, 0, self.name)
    }
  }
}
