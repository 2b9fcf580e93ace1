/*
 * Serializable notice with a description and deadline; kind defaults to UNKNOWN when the field is
 * absent.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ToolNotification(
  val description: String,
  val deadline: Instant,
  val kind: ToolNotificationKind = ToolNotificationKind.UNKNOWN
)
