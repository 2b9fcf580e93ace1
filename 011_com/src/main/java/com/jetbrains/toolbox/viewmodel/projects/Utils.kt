/*
 * Maps a launch method to its displayed view state, or null when it cannot be shown.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

internal fun LaunchMethod.toViewState(toolManager: ToolManager): InstalledToolLaunchMethodViewState? {
  return when (this) {
    is InstalledToolOpenProject -> {
      // Name and icon come from the tool manager's channel entry; an absent channel yields null.
      toolManager.model.value[channelId]?.let { channelState ->
        InstalledToolLaunchMethodViewState(
          id = id,
          name = channelState.channel.displayNameWithVersion(channelState.tool),
          icon = channelState.tool.icon,
          channelId = channelId
        )
      }
    }

    is RemoteToolLaunchMethod -> {
      // Remote methods carry their own name and icon, so this branch never returns null.
      InstalledToolLaunchMethodViewState(id, name, icon, remoteChannelId)
    }

    else -> null
  }
}
