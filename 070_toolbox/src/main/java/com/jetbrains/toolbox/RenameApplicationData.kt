/*
 * Carries a rename request (the current name, the new name and a path) as a message serialized
 * under the name renameApplication.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("renameApplication")
class RenameApplicationData(
  val currentName: String,
  val newName: String,
  val path: String
) : BaseMessage(
)
