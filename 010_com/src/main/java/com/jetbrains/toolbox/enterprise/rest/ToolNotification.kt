/*
 * Carries a notification's text, an ISO-8601 deadline and a kind that defaults to UNKNOWN when
 * absent from serialized input.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class ToolNotification(
  val description: String,
  @Serializable(InstantIso8601Serializer::class)
  val deadline: Instant,
  val kind: ToolNotificationKind = ToolNotificationKind.UNKNOWN,
)
