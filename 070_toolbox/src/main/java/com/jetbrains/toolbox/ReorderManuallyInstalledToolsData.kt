/*
 * Holds a reordered list of manually installed tool channels, sent as a message serialized under
 * the name reorderManuallyInstalledTools.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChannel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("reorderManuallyInstalledTools")
class ReorderManuallyInstalledToolsData(val manuallyInstalledTools: MutableList<ApplicationChannel>)
  : BaseMessage(
)
