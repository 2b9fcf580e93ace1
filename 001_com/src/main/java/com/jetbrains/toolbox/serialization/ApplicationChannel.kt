/*
 * Serializable pair of application and channel ids, with a shared all-blank instance and a check
 * for it.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationChannel(@SerialName("application_id") val applicationId: String, @SerialName("channel_id") val channelId: String) {
  val isEmpty get() = applicationId.isEmpty() && channelId.isEmpty()

  companion object {
    val empty = ApplicationChannel("", "")
  }
}
