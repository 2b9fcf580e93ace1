/*
 * Builds launch-option view states from launch methods, picking name, icon and channel id per
 * method kind.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.UriLaunchMethod
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

/**
 * Null for unhandled kinds and for installed-tool methods whose channel is absent from the tool
 * manager's model.
 */
fun LaunchMethod.toViewState(toolManager: ToolManager): InstalledToolLaunchMethodViewState? {
    return when (this) {
        is InstalledToolOpenProject -> {
            // A tool without icon yields a null icon.
            toolManager.model.value[channelId]?.let {
                InstalledToolLaunchMethodViewState(
                    launchMethodId = id,
                    name = it.channel.displayNameWithVersion(it.tool),
                    icon = it.tool.icon?.image,
                    channelId = channelId
                )
            }
        }

        is RemoteToolLaunchMethod -> {
            // Remote methods supply their own name and icon, keyed by the remote channel id.
            InstalledToolLaunchMethodViewState(
                launchMethodId = id,
                name = name,
                icon = icon?.image,
                channelId = remoteChannelId
            )
        }

        is UriLaunchMethod -> {
            // Every URI method shares one fixed channel id, so only launchMethodId tells them
            // apart.
            InstalledToolLaunchMethodViewState(
                launchMethodId = id,
                name = name,
                icon = icon?.image,
                channelId = ChannelId("uri")
            )
        }

        else -> null
    }
}
