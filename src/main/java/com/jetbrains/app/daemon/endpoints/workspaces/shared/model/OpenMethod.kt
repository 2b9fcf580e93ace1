package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A way to open a workspace (a tool it opens in), as the daemon lists it.
 */
@Serializable
data class OpenMethod(
  @SerialName("id") val id: String,
  @SerialName("title") val title: String,
  @SerialName("icon") val icon: Icon? = null,
)
