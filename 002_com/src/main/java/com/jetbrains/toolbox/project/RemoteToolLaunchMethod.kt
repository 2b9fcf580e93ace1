/*
 * Pairs a launch method id with a remote channel id, a tool type, a display name and an optional
 * icon, as serializable data.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

@Serializable
public data class RemoteToolLaunchMethod(
    override val id: LaunchMethodId,
    public val remoteChannelId: ChannelId,
    public val toolId: ApplicationType,
    public val name: String,
    public val icon: ImageData?,
) : LaunchMethod
