package com.jetbrains.toolbox.project

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "external-tool" tag marks this subtype when serialized; renaming it breaks decoding existing
 * data.
 */
@Serializable
@SerialName("external-tool")
data class ExternalToolProjectSource(
        @Serializable(with = InstantIso8601Serializer::class)
        override val lastInteraction: Instant,
        val externalTool: Tool
) : ToolProjectSource {

    /**
     * Constants serialize by name, so renaming one breaks decoding.
     */
    enum class Tool {
        VISUAL_STUDIO
    }
}
