/*
 * Wraps a plugin id string as a serializable inline value that prints as the raw id.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PluginId(@Serializable(with = FeedInterningStringSerializer::class) private val id: String) {
  override fun toString(): String = id
}
