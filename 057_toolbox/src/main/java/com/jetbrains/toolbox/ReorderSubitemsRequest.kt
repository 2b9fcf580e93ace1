/*
 * Serializable request holding a project ID, a source ID and an ordered list of item IDs.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the class name, identifies this type when encoded.
 */
@Serializable
@SerialName("reorderSubitems")
class ReorderSubitemsRequest(
  val projectId: String,
  val sourceId: String,
  val itemIds: List<String>
) : Marker()
