/*
 * Defines the showLogFile request; logFile accepts null but has no default, so it remains a
 * required field.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("showLogFile")
class ShowLogFileRequest(
        val logFile: String?
) : SerializableBase()
