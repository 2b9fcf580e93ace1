/*
 * Requests renaming an application; each of the three strings is required and serializes under a
 * snake_case key.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("renameApplication")
class RenameApplicationRequest(@SerialName("application_name") val applicationName: String,
                               @SerialName("new_name") val newName: String,
                               @SerialName("new_title") val newTitle: String) : ToolboxRequest()
