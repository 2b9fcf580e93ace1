package com.jetbrains.toolbox.feed

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Serialized as a bare string; the wrapped id is private.
 */
@JvmInline
@Serializable
value class PluginId(private val id: String)
