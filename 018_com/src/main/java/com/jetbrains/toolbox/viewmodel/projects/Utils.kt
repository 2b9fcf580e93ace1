/*
 * Maps a project's launch method to the view state shown for it, or to null when it cannot be
 * shown. Launch method types other than the two handled here also yield null.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

fun LaunchMethod.toViewState(toolManager: ToolManager): InstalledToolLaunchMethodViewState? = when (this) {
  is InstalledToolOpenProject -> {
    // Looks the channel up in the tool manager's current model. If the channel is absent, the
    // result is null. The label comes from displayNameWithVersion for the channel and its tool.
    toolManager.model.value[channelId]
      ?.let { toolInstance: ChannelState ->
        InstalledToolLaunchMethodViewState(
          id,
          toolInstance.channel.displayNameWithVersion(toolInstance.tool),
          toolInstance.tool.icon,
          channelId
        )
      }
  }
  is RemoteToolLaunchMethod -> {
    // Remote methods carry their own name, icon and channel, so no model lookup is needed.
    InstalledToolLaunchMethodViewState(id, name, icon, remoteChannelId)
  }
  else -> null
}
