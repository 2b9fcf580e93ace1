package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.tools.model.ChannelState

/**
 * Whether the channel is still on its way through an update: pending, downloading, installing or
 * configuring the new build.
 */
internal fun ChannelState.updateStatePredicate(): Boolean = this is ChannelState.HasTargetBuild || this is ChannelState.Configuring
