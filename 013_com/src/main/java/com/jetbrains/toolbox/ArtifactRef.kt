/*
 * Immutable value pairing an artifact's name and location with its feed type.
 */
package com.jetbrains.toolbox

data class ArtifactRef(val name: String, val location: String, val type: ToolboxFeed)
