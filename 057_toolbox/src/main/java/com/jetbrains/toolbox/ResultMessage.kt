/*
 * Message subclass that wraps one ToolboxItem result for JSON encoding.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxItem
import kotlinx.serialization.Serializable

@Serializable
data class ResultMessage(val value: ToolboxItem) : Message()
