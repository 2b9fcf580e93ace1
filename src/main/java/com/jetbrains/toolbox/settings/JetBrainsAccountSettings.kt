package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

/** The id of the active JetBrains Account, or null when none is chosen. */
@Serializable
data class JetBrainsAccountSettings(
  val active: String? = null,
)
