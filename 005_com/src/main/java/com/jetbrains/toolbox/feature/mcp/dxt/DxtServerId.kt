package com.jetbrains.toolbox.feature.mcp.dxt

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Inline wrapper over String; serializes as the plain string, not an object.
 */
@JvmInline
@Serializable
value class DxtServerId(private val id: String)
