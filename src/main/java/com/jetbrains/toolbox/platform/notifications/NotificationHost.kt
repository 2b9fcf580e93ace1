/*
 * Starts coroutines that react to each NotificationEntity in the database. One ensures a
 * presentation entity exists, one moves notifications that have a duration to the notification
 * center, and one waits on ok/cancel outcomes. Each function needs a scope from its caller.
 */
package com.jetbrains.toolbox.platform.notifications

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

/**
 * The returned Job lets the caller cancel this per-notification timing loop as a whole.
 */
internal fun manageNotifications(cs: CoroutineScope): Job {
  return cs.launch {
    launchOnEach(NotificationEntity.each()) { notification ->
      moveToNotificationCenterAfterDuration(notification)
    }
  }
}

// Waits for the notification's duration, then moves it to the notification center as read.
internal suspend fun moveToNotificationCenterAfterDuration(notification: NotificationEntity) {
  // A notification without a duration returns here, so this function never moves it.
  val duration = notification.duration.duration ?: return
  delay(duration)
  // getOrNew lets the move succeed even before createPresentationEntities has created the
  // presentation entity.
  change {
    NotificationPresentationEntity.getOrNew(notification).moveToNotificationCenterAsRead()
  }
}

internal fun createPresentationEntities(cs: CoroutineScope) {
  cs.launch {
    launchOnEach(NotificationEntity.each()) { notification ->
      change {
        NotificationPresentationEntity.getOrNew(notification)
      }
    }
  }
}

/**
 * Launches a handler for each [NotificationOkCancelHandleEntity].
 */
@VisibleForTesting
internal fun manageOkCancelNotifications(cs: CoroutineScope) {
  cs.launch {
    // Each handler only suspends until its outcome deferred completes.
    launchOnEach(NotificationOkCancelHandleEntity.each()) { handle ->
      handle.outcome.await()
    }
  }
}
