/*
 * A serializable launch method that pairs a LaunchMethodId with the ChannelId of the installed
 * tool used to open the project.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

@Serializable
data class InstalledToolOpenProject(
    override val id: LaunchMethodId,
    val channelId: ChannelId
): LaunchMethod
