/*
 * Wraps a list of filtered tools in a serializable data class.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

/**
 * The property name tools is used as the serialized field name.
 */
@Serializable
public data class FeedFilter(
  val tools: List<FilteredTool>,
)
