/*
 * BaseSetting serialized as "reorderLocalTools", whose only payload is an ordered list of
 * AppChannelEntry values.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import com.jetbrains.toolbox.model.AppChannelEntry

@Serializable
@SerialName("reorderLocalTools")
class ReorderLocalTools(val tools: List<AppChannelEntry>) : BaseSetting()
