/*
 * Serializable per-project settings record; each field has a default, so decoding succeeds when
 * keys are absent.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

@Serializable
data class ProjectSettings(
  val favorite: Boolean = false,
  val hidden: String = "",
  val newOpen: ChannelId? = null,
  val launchMethod: String? = null,
)
