/*
 * Describes a request tagged "registerUiFusGroups" that carries two string lists. writeSelf first
 * has BaseRequest write its shared part, then writes groupIds and groupNames as elements 0 and 1.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("registerUiFusGroups")
class RegisterUiFusGroupsRequest(
    val groupIds: List<String>,
    val groupNames: List<String>
): BaseRequest() {

  companion object {
    @JvmStatic
    fun writeSelf(self: com.jetbrains.toolbox.RegisterUiFusGroupsRequest, output: c.b.c.CompositeEncoder, serialDesc: c.b.b.SerialDescriptor) {
      com.jetbrains.toolbox.BaseRequest.write(self, output, serialDesc)
      // Each list goes through an ArrayListSerializer of strings, so entries are written in list
      // order.
      output.encodeSerializableElement(serialDesc, 0, c.b.d.ArrayListSerializer(c.b.d.StringSerializer), self.groupIds)
      output.encodeSerializableElement(serialDesc, 1, c.b.d.ArrayListSerializer(c.b.d.StringSerializer), self.groupNames)
    }
  }
}
