package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject

/**
 * @param itemId the item to open by default
 * @param options app specific call arguments
 */
@Serializable
@SerialName("projects:setDefaultOpenItem")
class SetDefaultOpenItemRequest(@SerialName("item_id")val itemId: String, val options: JsonObject) : ToolboxRequest()
