package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    sealed interface PendingToolUpdate {
        val build: ToolBuild
        val reason: UninstallResult
    }

    /**
     * Not sealed, yet implementers must still sit in this module and package because
     * HasTargetBuild is sealed.
     */
    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    // An update of an installed tool that waits to be applied; the directory is stored through OkioPathSerializer.
    @Serializable
    data class UpdatePending(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(OkioPathSerializer::class) val directory: Path,
        override val reason: UninstallResult,
        override val restartState: ChannelState.SupportRestart.State,
        val staged: Boolean = false,
    ) : ChannelState,
        HasTargetBuild, HoldsInstalledTool, PendingToolUpdate, SupportRestart

}
