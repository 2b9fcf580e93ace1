@file:JvmName("NotificationPresentationEntityKt")

package com.jetbrains.toolbox.platform.notifications

import kotlin.math.min

/**
 * Selects which notification presentations should be represented in the floating notifications stack.
 *
 * Closable presentations come first, followed by those that must float; each group is ordered newest first.
 */
internal fun Iterable<NotificationPresentationEntity>.selectFloatingPresentations(
  limit: Int,
  closableLimit: Int = limit,
): List<NotificationPresentationEntity> {
  require(limit >= 0) { "Floating notification limit must not be negative" }
  require(closableLimit >= 0) { "Floating closable notification limit must not be negative" }

  val presentationsByTime = sortedByDescending { it.notification.time }
  val visibleImportantOrPinned = presentationsByTime
    .filter { presentation -> presentation.mustFloat }
  val visibleClosable = presentationsByTime
    .filter { presentation -> !presentation.mustFloat && presentation.state.isPopup }
  // At most two must-float presentations float, and they reserve their slots first. Example: limit
  // 5 with 3 must-float gives 2 slots, leaving min(closableLimit, 3) for closable popups.
  val mustFloatVisibleCount = visibleImportantOrPinned.take(min(limit, 2)).size

  return (visibleClosable.take(min(closableLimit, limit - mustFloatVisibleCount)) + visibleImportantOrPinned.take(mustFloatVisibleCount)
    )
}

private val NotificationPresentationEntity.mustFloat: Boolean
  get() = notification.important || !closable
