package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed interface ChannelState : State {
    interface Measurable {
        val progress: ActionProgress
    }

    /**
     * Marker interface with no members.
     */
    interface Cancelable

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    @Serializable
    data class Downloading(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val staged: Boolean = false,
    ) : ChannelState, Cancelable, Measurable, HasTargetBuild {
        /**
         * Kept out of serialization, equals and copy, so a decoded or copied state starts again at
         * 0 with the "Downloading…" label.
         */
        @Transient
        override val progress: ActionProgress = ActionProgress(0, trl("Downloading…"))
    }
}
