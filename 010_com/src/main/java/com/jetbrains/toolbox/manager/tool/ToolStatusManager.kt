package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.ProjectPath
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the installed tools are running, per channel and per open project, and a way to shut a
 * running tool down.
 */
interface ToolStatusManager {
  val status: StateFlow<Map<ChannelId, ToolStatus>>

  val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>>

  fun shutdown(channelId: ChannelId)
}
