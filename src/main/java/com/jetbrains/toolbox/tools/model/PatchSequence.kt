/*
 * Serializable pair of a base ToolInstance and its ToolPatch list, which must not be empty.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class PatchSequence(
    val baseItem: ToolInstance,
    val patches: List<ToolPatch>
) {
    init {
        // An empty list makes require throw IllegalArgumentException.
        require(patches.isNotEmpty()) { "Patches shouldn't not be empty" }
    }

    object Factory
}
