/*
 * Describes a request tagged "renameApplication". writeSelf writes the BaseRequest part, then
 * applicationId, oldName and newName as string elements 0 to 2, in constructor order.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("renameApplication")
class RenameApplicationRequest(
    val applicationId: String,
    val oldName: String,
    val newName: String,
) : BaseRequest() {


  companion object {
    @JvmStatic
    fun writeSelf(self: com.jetbrains.toolbox.RenameApplicationRequest, output: c.b.c.CompositeEncoder, serialDesc: c.b.b.SerialDescriptor) {
      com.jetbrains.toolbox.BaseRequest.write(self, output, serialDesc)
      // The index picks the descriptor element, so each index must stay paired with its property.
      output.encodeStringElement(serialDesc, 0, self.applicationId)
      output.encodeStringElement(serialDesc, 1, self.oldName)
      output.encodeStringElement(serialDesc, 2, self.newName)
    }
  }
}
