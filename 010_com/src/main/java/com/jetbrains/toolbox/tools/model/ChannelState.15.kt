/*
 * Defines a sealed, serializable set of channel states whose concrete data classes mix in small
 * interfaces, so callers can read a shared installed tool or target build without matching each
 * state.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {

    /**
     * Lets code read the channel and tool from any state that carries them.
     */
    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    /**
     * The okio path needs its custom serializer to be stored.
     */
    @Serializable
    data class CancellingPendingUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        @Serializable(with = OkioPathSerializer::class)
        val directory: Path
    ) : ChannelState, HoldsInstalledTool

    interface HasTargetBuild {
        val build: ToolBuild
    }

    /**
     * Also keeps the target build and the uninstall result behind the refresh.
     */
    @Serializable
    data class RefreshingPendingUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class)
        val directory: Path,
        val reason: UninstallResult
    ):
        ChannelState,
        HoldsInstalledTool,
        HasTargetBuild

    /**
     * Every configuring state is cancelable and holds an installed tool.
     */
    sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

}
