/*
 * Message naming an application and version, serialized under the name "rollbackApplication".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("rollbackApplication")
class RollbackApplication(val applicationName: String, val applicationVersion: String): BaseMessage()
