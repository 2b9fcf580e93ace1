/*
 * Serializable feed location: a required URL plus an optional relative URL, null by default.
 */
package com.jetbrains.toolbox.enterprise.feed

import kotlinx.serialization.Serializable

@Serializable
data class ExtendedFeedLocation(
  val url: String,
  val relativeUrl: String? = null,
)
