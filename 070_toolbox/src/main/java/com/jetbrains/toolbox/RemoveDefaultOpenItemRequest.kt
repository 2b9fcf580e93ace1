/*
 * Message serialized as projects:removeDefaultOpenItem that carries a single projectId string.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("projects:removeDefaultOpenItem")
@Suppress("unused")
class RemoveDefaultOpenItemRequest(val projectId: kotlin.String) : BaseMessage()
