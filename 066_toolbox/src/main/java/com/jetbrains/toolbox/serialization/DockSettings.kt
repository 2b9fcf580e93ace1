/*
 * Serializable dock state: an on/off flag and an optional ItemInfo layout, which may be null.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class DockSettings(
  val enabled: Boolean,
  val layout: ItemInfo?
)
