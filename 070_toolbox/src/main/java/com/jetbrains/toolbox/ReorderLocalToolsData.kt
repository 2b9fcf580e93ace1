/*
 * Holds a reordered list of local tool channels as a message serialized under the name
 * reorderLocalTools.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChannel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("reorderLocalTools")
class ReorderLocalToolsData(val localTools: MutableList<ApplicationChannel>) : BaseMessage()
