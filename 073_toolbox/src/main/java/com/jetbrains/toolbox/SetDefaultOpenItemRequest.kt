/*
 * Request pairing a project id with its settings, kept as raw JSON.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * settings is an untyped JsonObject, so its contents are not checked here.
 */
@Serializable
@SerialName("projects:setDefaultOpenItem")
class SetDefaultOpenItemRequest(
    val projectId: String,
    val settings: JsonObject,
) : RequestBase()
