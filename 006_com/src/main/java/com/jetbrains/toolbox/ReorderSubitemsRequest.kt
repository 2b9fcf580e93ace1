/*
 * Describes a request tagged "reorderSubitems" that names an item, its parent and the new order of
 * ids. writeSelf writes the BaseRequest part, then these three values as elements 0 to 2.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("reorderSubitems")
class ReorderSubitemsRequest(
    val itemId: String,
    val parentId: String,
    val orderedIds: List<String>,
) : BaseRequest() {



  companion object {
    @JvmStatic
    fun writeSelf(self: com.jetbrains.toolbox.ReorderSubitemsRequest, output: c.b.c.CompositeEncoder, serialDesc: c.b.b.SerialDescriptor) {
      com.jetbrains.toolbox.BaseRequest.write(self, output, serialDesc)
      output.encodeStringElement(serialDesc, 0, self.itemId)
      output.encodeStringElement(serialDesc, 1, self.parentId)
      // orderedIds is written as a string list in its given order; an empty list is still written
      // as element 2.
      output.encodeSerializableElement(serialDesc, 2, c.b.d.ArrayListSerializer(c.b.d.StringSerializer), self.orderedIds)
    }
  }
}
