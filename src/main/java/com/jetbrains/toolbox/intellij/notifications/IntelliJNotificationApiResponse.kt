package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.IntelliJStatusJson
import kotlinx.serialization.Serializable

/**
 * The IDE's answer to a notification: the [status] the user chose ("accepted" to go on) and the
 * [pid] of the IDE process that answered; the "status" endpoint adds the IDE's [ideStatus].
 */
@Serializable
data class IntelliJNotificationApiResponse(
  val status: String,
  val pid: Long,
  val ideStatus: IntelliJStatusJson? = null,
)
