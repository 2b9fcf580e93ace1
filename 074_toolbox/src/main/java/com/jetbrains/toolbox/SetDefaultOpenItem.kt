/*
 * BaseSetting serialized as "projects:setDefaultOpenItem", carrying a project ID plus a JsonObject
 * of parameters that this class does not check.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject

@Serializable
@SerialName("projects:setDefaultOpenItem")
class SetDefaultOpenItem(val projectId: String, val params: JsonObject) : BaseSetting()
