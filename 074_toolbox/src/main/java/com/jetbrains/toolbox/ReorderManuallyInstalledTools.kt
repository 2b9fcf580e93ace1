/*
 * Same shape as ReorderLocalTools, but serialized under "reorderManuallyInstalledTools", holding a
 * list of AppChannelEntry values.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import com.jetbrains.toolbox.model.AppChannelEntry

@Serializable
@SerialName("reorderManuallyInstalledTools")
class ReorderManuallyInstalledTools(val tools: List<AppChannelEntry>) : BaseSetting()
