/*
 * Models a tool update as a sealed choice between a full build and a build paired with a patch
 * sequence.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

sealed interface ToolUpdate {
    val build: ToolBuild

    @Serializable
    data class Full(
        override val build: ToolBuild,
    ) : ToolUpdate

    @Serializable
    data class Patches(
        override val build: ToolBuild,
        val patches: PatchSequence,
    ) : ToolUpdate

    object Factory
}
