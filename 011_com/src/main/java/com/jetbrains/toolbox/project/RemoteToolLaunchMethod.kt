/*
 * Holds a serializable launch method that ties its id to a remote channel, a tool application
 * type, a display name and an optional icon.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

/**
 * The icon is nullable, so a launch method can be built and encoded without any image.
 */
@Serializable
data class RemoteToolLaunchMethod(
    override val id: LaunchMethodId,
    val remoteChannelId: ChannelId,
    val toolId: ApplicationType,
    val name: String,
    val icon: ImageData?
) : LaunchMethod
