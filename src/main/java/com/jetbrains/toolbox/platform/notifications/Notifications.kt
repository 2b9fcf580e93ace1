/*
 * Builds a notification entity by passing every argument, in declaration order, to
 * NotificationEntity.new and returning its result.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * The anonymous context parameter is never used in the body; it just means this can only be called
 * where a ChangeScope is in context.
 */
context(_: ChangeScope)
/**
 * Category, title, icon, severity and duration have no defaults, though icon may be null; the
 * remaining parameters default to none, system notification on and not important.
 */
public fun showNotification(
    category: NotificationCategory,
    title: LocalizableString,
    icon: NotificationIcon?,
    severity: NotificationSeverity,
    description: LocalizableString? = null,
    buttonAction: NotificationButton? = null,
    secondaryActions: List<NotificationLink>? = null,
    duration: NotificationDuration,
    showSystemNotificationIfNeeded: Boolean = true,
    important: Boolean = false,
): NotificationEntity =
    NotificationEntity.new(
        category,
        title,
        icon,
        severity,
        description,
        buttonAction,
        secondaryActions,
        duration,
        showSystemNotificationIfNeeded,
        important,
    )
