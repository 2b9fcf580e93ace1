package com.jetbrains.app.daemon.endpoints.environments.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A source of environments the daemon knows (this machine, a remote development plugin, ...). */
@Serializable
data class Provider(
  @SerialName("id") val id: String,
  @SerialName("name") val name: String,
)

/** An environment workspaces live in, of the provider [providerId]. */
@Serializable
data class Environment(
  @SerialName("id") val id: String,
  @SerialName("name") val name: String,
  @SerialName("providerId") val providerId: String,
)
