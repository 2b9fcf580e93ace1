/*
 * Describes a launch method tied to a tool channel, adding the channel id to the common fields.
 * LaunchMethod.toViewState creates it for both installed and remote methods.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.tools.model.ChannelId

data class InstalledToolLaunchMethodViewState(
  override val launchMethodId: LaunchMethodId,
  override val name: String,
  override val icon: Image?,
  val channelId: ChannelId
) : LaunchMethodViewState
