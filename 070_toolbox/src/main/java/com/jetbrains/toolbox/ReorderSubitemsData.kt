/*
 * Holds a title, an id and an ordered list of subitem ids as a message serialized under the name
 * reorderSubitems.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("reorderSubitems")
class ReorderSubitemsData(
  val title: String,
  val id: String,
  val subitemIds: MutableList<String>
) : BaseMessage()
