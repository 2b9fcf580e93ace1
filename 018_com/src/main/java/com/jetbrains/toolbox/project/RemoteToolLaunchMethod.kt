package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

/**
 *  A launch method that launches a remote tool instance.
 */
@Serializable
data class RemoteToolLaunchMethod(
    override val id: LaunchMethodId,

    /**
     *  The ID of the remote connection that can launch the tool.
     */
    val remoteChannelId: ChannelId,

    /**
     *  The ID of the tool to launch.
     */
    val toolId: ApplicationType,

    /**
     *  The name of the tool to launch.
     */
    val name: String,

    /**
     *  The tool icon, if available.
     */
    val icon: ImageData?,
) : LaunchMethod
