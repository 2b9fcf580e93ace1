package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool

// Terminal states are dropped; idle tools pass only when they have an IntelliJ extension.
internal class ChannelStateNotificationFilter : suspend (ChannelState) -> Boolean {
    override suspend fun invoke(state: ChannelState): Boolean = when (state) {
        is ChannelState.Terminal -> false
        is ChannelState.Idle -> (state.tool as EphemeralTool).intellijExtension != null
        else -> true
    }
}
