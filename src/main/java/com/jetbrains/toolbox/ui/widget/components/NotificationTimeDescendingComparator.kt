/*
 * Sorts notification entities newest first by their notification time.
 */
package com.jetbrains.toolbox.ui.widget.components

import com.jetbrains.toolbox.platform.notifications.NotificationPresentationEntity

/** Orders notifications newest first. */
class NotificationTimeDescendingComparator : Comparator<NotificationPresentationEntity> {
    /**
     * Passing b before a reverses natural order: if a is later, the result is negative, so a sorts
     * first.
     */
    override fun compare(
        a: NotificationPresentationEntity,
        b: NotificationPresentationEntity,
    ): Int = compareValues(b.notification.time, a.notification.time)
}
