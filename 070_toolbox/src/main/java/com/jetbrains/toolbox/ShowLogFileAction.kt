/*
 * Encodes the "showLogFile" message with an optional log file path, written as element 0 after
 * BaseMessage.doWrite handles the base part.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.StringSerializer

@Serializable
@SerialName(value = "showLogFile")
class ShowLogFileAction private constructor(val logFile: String?) : BaseMessage() {

  companion object {
    @JvmStatic
    fun write(self: ShowLogFileAction, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseMessage.doWrite(self, output, serialDesc)
      // The nullable variant lets logFile be null, because StringSerializer by itself covers only
      // non-null strings.
      output.encodeNullableSerializableElement(serialDesc, 0, StringSerializer, self.logFile)
    }
  }
}
