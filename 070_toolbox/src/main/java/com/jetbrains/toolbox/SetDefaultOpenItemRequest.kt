/*
 * Message serialized as projects:setDefaultOpenItem, carrying a projectId string and a JSON object
 * of settings.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject

@Serializable
@SerialName("projects:setDefaultOpenItem")
@Suppress("unused")
class SetDefaultOpenItemRequest(
    val projectId: kotlin.String,
    val settings: JsonObject
) : BaseMessage()
