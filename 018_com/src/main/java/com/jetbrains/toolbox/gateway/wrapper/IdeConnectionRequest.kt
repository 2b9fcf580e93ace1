package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.DevEnvironmentId

/**
 * Holds only the environment id, so two requests for the same environment are equal.
 */
internal data class IdeConnectionRequest(
  val environmentId: DevEnvironmentId,
)
