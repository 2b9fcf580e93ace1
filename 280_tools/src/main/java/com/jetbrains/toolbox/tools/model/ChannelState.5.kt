package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed interface ChannelState: State {
    interface Cancelable

    /**
     * Being sealed, it can only be implemented within this module and package.
     */
    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    interface HoldsInstalledTool {
        val channel: Channel

        val tool: InstalledTool
    }

    interface Measurable {
        val progress: ActionProgress
    }

    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    // State of an update check for an installed tool; its progress is not serialized.
    @Serializable
    data class CheckingForUpdates(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
    ) : ChannelState, Cancelable, HoldsInstalledTool, HasTargetBuild, Measurable {
        /**
         * Transient needs this initializer, so every new or decoded instance starts at 0 with the
         * "Downloading…" label; saved progress is never restored.
         */
        @Transient
        override val progress = ActionProgress(0, trl("Downloading…"))
    }
}
