/*
 * Pairs an application id with a channel id for kotlinx serialization under snake_case keys, and
 * keeps one shared instance with both ids empty.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AppChannel(
  @SerialName("application_id") val applicationId: String,
  @SerialName("channel_id") val channelId: String
) {
  /**
   * True only when both ids are empty; a single empty id is not enough.
   */
  val isEmpty: Boolean
    get() = applicationId.isEmpty() && channelId.isEmpty()

  companion object {

    @JvmStatic
    val empty: AppChannel
      get() = EMPTY

    private val EMPTY = AppChannel("", "")
  }
}
