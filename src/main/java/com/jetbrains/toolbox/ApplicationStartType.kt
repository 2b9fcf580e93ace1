package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/** How this process was started: as the application, as an agent, as a daemon, or unknown. */
@Serializable
enum class ApplicationStartType {
  APP,
  AGENT,
  DAEMON,
  UNKNOWN,
}
