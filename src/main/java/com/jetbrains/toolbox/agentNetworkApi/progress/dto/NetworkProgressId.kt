/*
 * Serializable wrapper that gives a progress identifier its own type; equality compares the
 * wrapped string.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress.dto

import kotlinx.serialization.Serializable

@Serializable
public data class NetworkProgressId(
  val id: String,
)
