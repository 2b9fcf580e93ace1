/*
 * Immutable snapshot pairing an environment's tool channel states with its local projects,
 * compared by value.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.tools.model.ChannelState

data class DevEnvironmentContentsState(
  val tools: List<ChannelState>,
  val projects: List<LocalProject>,
)
