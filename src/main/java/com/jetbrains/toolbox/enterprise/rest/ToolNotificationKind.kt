package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

/**
 * What happens when a [ToolNotification]'s deadline comes: [STOP_WORKING] means the tool may no
 * longer be used after it; [UNKNOWN] stands for a kind this version doesn't know.
 */
@Serializable
enum class ToolNotificationKind {
  STOP_WORKING,
  UNKNOWN,
}
