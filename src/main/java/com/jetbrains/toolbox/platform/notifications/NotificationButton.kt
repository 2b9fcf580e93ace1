/*
 * Describes a notification button by its label, its click action and a primary flag; because the
 * constructor is private, callers build buttons only through the primary and secondary factories.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.toolbox.api.localization.LocalizableString

data class NotificationButton private constructor(
    val text: LocalizableString,
    val perform: (NotificationsHandlerScope) -> Unit,
    val primary: Boolean,
) {
    companion object {
        fun primary(
            text: LocalizableString,
            perform: (NotificationsHandlerScope) -> Unit,
        ): NotificationButton = NotificationButton(text = text, perform = perform, primary = true)

        /**
         * Matches primary except that the flag is false.
         */
        fun secondary(
            text: LocalizableString,
            perform: (NotificationsHandlerScope) -> Unit,
        ): NotificationButton = NotificationButton(text = text, perform = perform, primary = false)
    }
}
