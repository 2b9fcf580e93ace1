/*
 * Serializable name and path of one project open in the IDE.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJStatusProjectDto(
  val name: String,
  val path: String,
)
