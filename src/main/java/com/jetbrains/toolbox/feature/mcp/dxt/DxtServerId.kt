package com.jetbrains.toolbox.feature.mcp.dxt

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Inline wrapper over String; serializes and prints as the plain string, not an object (callers
 * put it into tool name prefixes and titles).
 */
@JvmInline
@Serializable
value class DxtServerId(private val id: String) {
  override fun toString(): String = id
}
