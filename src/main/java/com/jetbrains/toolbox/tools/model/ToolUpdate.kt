/*
 * Describes an update to a tool build, shipped whole or as patches.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ToolUpdate {
    /**
     * The target build, shared by both update kinds.
     */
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

/**
 * A full update's size comes from its build; a patch update's size sums every patch.
 */
val ToolUpdate.downloadSize: Long
    get() = when (this) {
        is ToolUpdate.Full -> build.build.downloadSize
        is ToolUpdate.Patches -> patches.patches.sumOf { it.downloadSize }
    }
