package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Sealed, so a when over ToolUpdate only needs Patches and Full branches.
 */
sealed interface ToolUpdate {
    val build: ToolBuild

    @Serializable
    data class Patches(
        override val build: ToolBuild,
        val patches: PatchSequence
    ) : ToolUpdate

    @Serializable
    data class Full(
        override val build: ToolBuild,
    ) : ToolUpdate

    object Factory
}
