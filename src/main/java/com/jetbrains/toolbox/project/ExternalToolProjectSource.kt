/*
 * Describes a project opened from an external tool, serialized under the name "external-tool" with
 * its last interaction time.
 */
package com.jetbrains.toolbox.project

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("external-tool")
data class ExternalToolProjectSource(
        override val lastInteraction: Instant,
        val externalTool: Tool
) : ToolProjectSource {

    /**
     * VISUAL_STUDIO is the only value an external tool can take.
     */
    enum class Tool {
        VISUAL_STUDIO
    }
}
