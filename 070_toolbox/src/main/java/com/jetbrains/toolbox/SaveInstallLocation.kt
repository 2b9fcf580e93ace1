/*
 * Message carrying one install location path, serialized as "saveInstallLocation".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("saveInstallLocation")
class SaveInstallLocation(val path: String): BaseMessage()
