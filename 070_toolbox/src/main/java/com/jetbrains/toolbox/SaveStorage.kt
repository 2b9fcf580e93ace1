/*
 * Message with optional settings, file name and metadata of any JSON shape; input fields left out
 * decode as null.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("saveStorage")
class SaveStorage(
	val settings: JsonObject? = null,
	val fileName: String? = null,
	val metadata: JsonElement? = null
): BaseMessage()
