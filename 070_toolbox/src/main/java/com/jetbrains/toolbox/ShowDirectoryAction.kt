/*
 * Encodes the "showDirectory" message, whose single directory string follows the base part; the
 * constructor is private, so outside code cannot build an instance directly.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
@SerialName(value = "showDirectory")
class ShowDirectoryAction private constructor(val directory: String) : BaseMessage() {

  companion object {
    @JvmStatic
    fun write(self: ShowDirectoryAction, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseMessage.doWrite(self, output, serialDesc)
      // Written unconditionally, since directory has no default; an empty string still appears as
      // element 0.
      output.encodeStringElement(serialDesc, 0, self.directory)
    }
  }
}
