/*
 * Models a tool channel's state as a serializable sealed hierarchy, where small capability
 * interfaces expose the installed tool or target build.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {

    interface HoldsInstalledTool {

        val channel: Channel

        val tool: InstalledTool

    }

    interface HasTargetBuild {

        val build: ToolBuild

    }

    /**
     * Configuring states are cancelable and always carry a channel and its installed tool.
     */
    sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

    /**
     * Pending update: target build, directory, and the uninstall result kept as reason.
     */
    @Serializable
    data class UpdatePending(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(OkioPathSerializer::class) val directory: Path,
        val reason: UninstallResult,
    ) : ChannelState, HasTargetBuild, HoldsInstalledTool
}
