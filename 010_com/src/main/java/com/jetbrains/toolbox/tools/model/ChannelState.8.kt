/*
 * Models the states a tool channel can be in as a sealed hierarchy, with small capability
 * interfaces that states mix in to expose the installed tool, a target build, progress or
 * cancelability.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed interface ChannelState {
    /**
     * Marker with no members, checked by type alone.
     */
    interface Cancelable

    interface HoldsInstalledTool {
        val tool: InstalledTool
        val channel: Channel
    }

    interface HasTargetBuild {
        val build: ToolBuild
    }

    /**
     * Any configuring state is also cancelable and holds its installed tool.
     */
    sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

    interface Measurable {
        val progress: ActionProgress
    }

    /**
     * Downloading patches toward a target build, with progress starting at zero.
     */
    @Serializable
    data class PatchDownloading(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val patches: PatchSequence,
    ) : ChannelState, HasTargetBuild, HoldsInstalledTool, Cancelable, Measurable {
        // Not serialized; rebuilt with a fresh "Downloading…" progress on each construction.
        @Transient
        override val progress: ActionProgress = ActionProgress(0, trl("Downloading…"))
    }
}
