package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

/**
 * One Toolbox setting the server sets: [value], and whether it is [forced] (the user can't change
 * it) or only the default.
 */
@Serializable
data class EnterpriseToolboxSetting<T>(
  val value: T,
  val forced: Boolean,
)
