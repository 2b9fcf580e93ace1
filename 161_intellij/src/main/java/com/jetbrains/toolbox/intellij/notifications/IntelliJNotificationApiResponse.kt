package com.jetbrains.toolbox.intellij.notifications

import kotlinx.serialization.Serializable

/**
 * The IDE's answer to a notification: the [status] the user chose ("accepted" to go on) and the
 * [pid] of the IDE process that answered.
 */
@Serializable
data class IntelliJNotificationApiResponse(
  val status: String,
  val pid: Long,
)
