/*
 * Models a tool channel's states as a serializable sealed hierarchy, where every state carries its
 * channel and change options, and states tied to an installed tool also expose it.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState {
    val channel: Channel
    val changeOptions: ChangeOptions

    sealed interface Cancelable
    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

    @Serializable
    data class Uninstalling(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val removeToolDirectory: Boolean = true,
    ) : ChannelState, HoldsInstalledTool

}
