/*
 * Carries a parent id, a sort key and the list of subitem ids as one request.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("reorderSubitems")
class ReorderSubitemsRequest(
    val parentId: String,
    val sortKey: String,
    val subitemIds: List<String>
) : ActionProvider()
