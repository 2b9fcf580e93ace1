/*
 * Models the states of a tool channel as a serializable sealed hierarchy, with marker interfaces
 * for cancelability, measurable progress and a target build that callers can test for; Downloading
 * mixes in several of these.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed interface ChannelState {
    interface Cancelable

    interface Measurable {
        val progress: ActionProgress
    }

    interface HasTargetBuild {
        val build: ToolBuild
    }

    sealed interface Configuring : ChannelState, HoldsInstalledTool, Cancelable

    /** The build artefact is being downloaded. */
    @Serializable
    data class Downloading(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
    ) : ChannelState, HasTargetBuild, Measurable, Cancelable {
        /**
         * Progress is excluded from serialization, so a deserialized state restarts at 0 with the
         * "Downloading…" label.
         */
        @Transient
        override val progress: ActionProgress = ActionProgress(0, trl("Downloading…"))
    }
}
