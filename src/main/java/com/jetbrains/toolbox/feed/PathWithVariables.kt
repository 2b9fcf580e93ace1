package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * A path as the feed gives it, which may still hold environment variables and placeholders to
 * expand before use. It serializes as the bare string.
 */
@Serializable
@JvmInline
value class PathWithVariables(val value: String) {
  override fun toString(): String = value
}
