/*
 * A request carrying two string lists, serialized under the keys ui_groups and fus_groups.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("registerUiFusGroups")
class RegisterUiFusGroupsRequest(@SerialName("ui_groups") val uiGroups: List<String>, @SerialName("fus_groups") val fusGroups: List<String>) : ToolboxRequest()
