/*
 * Serializable, sealed hierarchy of channel states, where marker interfaces let callers check
 * capabilities such as cancellation or a target build by type.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {
    /**
     * Has no members, so a state counts as cancelable by type alone.
     */
    interface Cancelable

    sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

    /**
     * Implemented by states that act on one specific build.
     */
    interface HasTargetBuild {
        val build: ToolBuild
    }

    @Serializable
    data class BackupVerifying(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class)
        val backupDirectory: Path,
    ) : ChannelState, Cancelable, HasTargetBuild
}
