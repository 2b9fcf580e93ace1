/*
 * Serializable feed entry with a title, privacy flag, summary and link, plus a nested BuildChooser
 * under its own serial name.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OpenFeedItem(
  val title: String,
  @SerialName("is_private_open_item") val isPrivateOpen: Boolean,
  val summary: String,
  val link: String,
  @SerialName("feed_item") val feedItem: BuildChooser,
) {

  companion object
}
