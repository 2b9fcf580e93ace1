package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {

    sealed interface PendingToolUpdate {
        val reason: UninstallResult
        val build: ToolBuild
    }

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    interface RefreshingPendingUpdate : ChannelState, HoldsInstalledTool, HasTargetBuild

    /**
     * One build property serves both HasTargetBuild and PendingToolUpdate; staged is false unless
     * given.
     */
    data class RefreshingPendingToolUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val directory: Path,
        override val reason: UninstallResult,
        override val restartState: SupportRestart.State,
        val staged: Boolean = false,
    ) : SupportRestart, RefreshingPendingUpdate, PendingToolUpdate

    /**
     * Implements neither PendingToolUpdate nor SupportRestart, so it carries no uninstall reason
     * or restart state.
     */
    data class RefreshingPendingSelfUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val directory: Path,
        val proceedOnceInBackground: Boolean,
    ) : RefreshingPendingUpdate

}
