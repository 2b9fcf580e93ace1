/*
 * Project source from a tool that records the instant of its last interaction.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
sealed interface ToolProjectSource : ProjectSource {
    val lastInteraction: Instant
}
