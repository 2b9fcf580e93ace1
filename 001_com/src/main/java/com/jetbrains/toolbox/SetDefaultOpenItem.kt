/*
 * Pairs a project identifier with an arbitrary JSON object in a message serialized as
 * "projects:setDefaultOpenItem".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable @SerialName("projects:setDefaultOpenItem") public class SetDefaultOpenItem(
	public val projectId: String,
	public val json: JsonObject): SerializableBase()
