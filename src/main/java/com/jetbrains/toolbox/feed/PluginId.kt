package com.jetbrains.toolbox.feed

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Serialized as a bare string.
 */
@JvmInline
@Serializable
value class PluginId(val id: String)
