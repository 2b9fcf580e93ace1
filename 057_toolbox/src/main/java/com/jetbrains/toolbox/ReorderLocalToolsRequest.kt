/*
 * A request whose only payload is an ApplicationChannel list, keyed by its property name tools.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import com.jetbrains.toolbox.model.ApplicationChannel

@Serializable
@SerialName("reorderLocalTools")
class ReorderLocalToolsRequest(val tools: List<ApplicationChannel>) : ToolboxRequest()
