package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelState
import okio.Path

/**
 * The installation directories of the frontend (JetBrains Client) channels of a tools model.
 */
fun Map<*, *>.frontendToolDirectories(): Set<Path> =
  values.mapNotNullTo(mutableSetOf()) { state ->
    (state as? ChannelState)
      ?.takeIf { it.tool.toolId == WellKnownApplications.jetBrainsClient }
      ?.channel
      ?.installationDirectory
  }
