package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed interface ChannelState {

    /**
     * Represents all states where the tool is being configured.
     */
    sealed interface Configuring : ChannelState {
        /** The tool in the configurable state with the correct class. */
        override val tool: InstalledTool
    }


    /**
     * The state contains information about ongoing tasks.
     */
    interface Measurable {
        val progress: ActionProgress
    }

    /**
     * Represents the patch downloading process; only its progress is transient and not persisted.
     */
    @Serializable
    data class PatchDownloading(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val patches: PatchSequence,
    ) : ChannelState, HasTargetBuild, Measurable {
        companion object
        /**
         * Not persisted, so a deserialized download always restarts at progress 0 with the
         * "Downloading…" label. kotlinx.serialization requires this initializer on a transient
         * property.
         */
        @Transient
        override val progress = ActionProgress(0, trl("Downloading…"))
    }

    /**
     * For states that expose a target build. PatchDownloading fills it from its constructor's
     * build.
     */
    interface HasTargetBuild {
        val build: ToolBuild
    }
}
