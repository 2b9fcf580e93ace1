/*
 * Carries one project identifier in a message serialized as "projects:removeDefaultOpenItem".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("projects:removeDefaultOpenItem") public class RemoveDefaultOpenItem(
	public val projectId: String): SerializableBase()
