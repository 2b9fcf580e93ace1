/*
 * A request carrying an ApplicationChannel list under the key tools, tagged
 * reorderManuallyInstalledTools.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import com.jetbrains.toolbox.model.ApplicationChannel

@Serializable
@SerialName("reorderManuallyInstalledTools")
class ReorderManuallyInstalledToolsRequest(val tools: List<ApplicationChannel>) : ToolboxRequest()
