/*
 * Plugins section of the settings: whether plugins update automatically, stored as
 * update_automatically and true when missing.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PluginsSettings(
  @SerialName("update_automatically")
  val updateToolboxPluginsAutomatically: Boolean = true,
)
