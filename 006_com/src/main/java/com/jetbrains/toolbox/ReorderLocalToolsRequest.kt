/*
 * Describes a request tagged "reorderLocalTools" that carries a list of Tool values. The
 * annotation on the element type makes ToolSerializer handle each Tool.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import com.jetbrains.toolbox.model.Tool
import com.jetbrains.toolbox.model.ToolSerializer

@Serializable
@SerialName("reorderLocalTools")
class ReorderLocalToolsRequest(
    val tools: List<@Serializable(with = ToolSerializer::class) Tool>
) : BaseRequest() {


  companion object {
    @JvmStatic
    fun writeSelf(self: com.jetbrains.toolbox.ReorderLocalToolsRequest, output: c.b.c.CompositeEncoder, serialDesc: c.b.b.SerialDescriptor) {
      com.jetbrains.toolbox.BaseRequest.write(self, output, serialDesc)
      // The BaseRequest part is written first, then the list goes out as element 0 through an
      // ArrayListSerializer wrapping ToolSerializer.
      output.encodeSerializableElement(serialDesc, 0, c.b.d.ArrayListSerializer(com.jetbrains.toolbox.model.ToolSerializer), self.tools)
    }
  }
}
