/*
 * Serializable message naming an application by identifier, plus its new name and path.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("renameApplication") public class RenameApplication(
	public val applicationId: String,
	public val newName: String,
	public val newPath: String): SerializableBase()
