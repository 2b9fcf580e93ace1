package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where the daemon keeps an icon for the light and the dark theme (each an address the client
 * resolves, or null).
 */
@Serializable
data class Icon(
  @SerialName("light") val light: String? = null,
  @SerialName("dark") val dark: String? = null,
)
