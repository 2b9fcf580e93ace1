package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.DevEnvironmentId

/**
 * A request to open an IDE in an environment; equal requests (same environment and hints) are handled once at a time.
 */
data class IdeConnectionRequest(
  val environmentId: DevEnvironmentId,
  val ideVersionHint: String?,
  val projectPathHint: String?,
)
