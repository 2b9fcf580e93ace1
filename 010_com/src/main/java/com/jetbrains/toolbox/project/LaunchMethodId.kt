package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

/**
 * Unique identifier for a [LaunchMethod].
 */
@JvmInline
@Serializable
value class LaunchMethodId(val id: String)
