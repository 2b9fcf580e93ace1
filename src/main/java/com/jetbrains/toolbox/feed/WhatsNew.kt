package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a release brings: the full HTML notes, a link to them, or both.
 */
@Serializable
data class WhatsNew(
  @SerialName("full_html") val fullHtml: String? = null,
  val link: WhatsNewLink? = null,
)
