/*
 * Launch method tied to a remote channel and a tool, with a name and an icon image id that may be
 * null.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId

data class RemoteToolLaunchMethod(
    override val id: LaunchMethodId,
    val remoteChannelId: ChannelId,
    val toolId: ToolId,
    val name: String,
    val icon: ImageId?,
) : LaunchMethod
