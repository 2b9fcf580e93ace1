package com.jetbrains.toolbox.diskUsage

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * State for tracking disk usage notifications.
 *
 * @property lastNotifiedAt Timestamp of last disk usage notification shown
 * @property lastDismissedAt Timestamp of last dismissal
 */
@Serializable
data class DiskUsageNotificationState(
  val lastNotifiedAt: Instant? = null,
  val lastDismissedAt: Instant? = null,
)
