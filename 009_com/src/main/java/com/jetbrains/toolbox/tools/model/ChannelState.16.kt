package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.LocalizableString
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState {
    /**
     * A channel state in which an installed tool is being configured.
     */
    sealed interface Configuring : ChannelState {
        /**
         * Narrows the tool so configuring states only ever hold an installed tool, never one still
         * installing.
         */
        override val tool: InstalledTool
    }

    @Serializable
    data class Uninstalled(override val channel: Channel, override val tool: InstalledTool) : ChannelState, Terminal {
        override val changeOptions = ChangeOptions(null, null, null)
    }

    /**
     * The reason is serialized polymorphically, so its concrete LocalizableString class must be
     * registered with the serializer.
     */
    @Serializable
    data class InstallationUnsuccessful(
        override val channel: Channel,
        override val tool: InstallingTool,
        @Polymorphic
        val reason: LocalizableString
    ) : ChannelState, Terminal {
        override val changeOptions = ChangeOptions(null, null, null)
    }

    interface Measurable {
        /**
         * Provides information about a current long-running [ChannelState].
         */
        val progress: ActionProgress
    }

    object Factory

    /**
     * Marks a final channel state.
     */
    interface Terminal

    /**
     * A channel state that is capable of having a target build.
     */
    interface HasTargetBuild {
        val build: ToolBuild
    }

    /**
     * A channel state that is capable of possibly being a migration.
     */
    interface MaybeMigration {
        val isMigration: Boolean
    }
}
