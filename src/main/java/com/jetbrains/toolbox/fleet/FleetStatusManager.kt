package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.tools.ProjectPath
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import java.net.URI
import kotlinx.coroutines.flow.StateFlow

/**
 * Follows the Fleet instances that run, through the Fleet Dock.
 */
interface FleetStatusManager {
  /** The running workspaces, by the channel of the Fleet that runs them. */
  val status: StateFlow<Map<ChannelId, FleetStatus>>

  val toolStatusPerChannel: StateFlow<Map<ChannelId, ToolStatus>>

  val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>>

  /** Asks the Fleet of [channelId] to shut down; false when no dock took the request. */
  suspend fun shutdown(channelId: ChannelId): Boolean

  /** Hands [uri] to the running Fleet; false when none could take it. */
  suspend fun openUri(uri: URI): Boolean
}
