/*
 * A link's URL and display text, serializable with kotlinx.serialization.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class WhatsNewLink(
  val url: String,
  val text: String
)
