package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

/**
 * A source of running statuses for the tools it knows how to watch (for example IntelliJ-based
 * IDEs), per channel and per open project, and a way to shut such a tool down.
 */
interface ToolStatusProvider {
  val toolStatusPerChannel: StateFlow<Map<ChannelId, ToolStatus>>

  val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>>

  /** Asks the tool of [channelId] to exit; false when it could not be asked. */
  suspend fun shutdown(channelId: ChannelId): Boolean
}
