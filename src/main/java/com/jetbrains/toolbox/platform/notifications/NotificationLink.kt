/*
 * Pairs a localizable label with an action that runs in a NotificationsHandlerScope. The private
 * constructor forces callers to use default, or external, whose action passes the given link to
 * urlOpener.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.toolbox.api.localization.LocalizableString

data class NotificationLink private constructor(
  val text: LocalizableString,
  val perform: NotificationsHandlerScope.() -> Unit,
) {
  companion object {
    fun default(text: LocalizableString, perform: NotificationsHandlerScope.() -> Unit): NotificationLink {
      return NotificationLink(text, perform)
    }

    fun external(text: LocalizableString, link: String): NotificationLink {
      return NotificationLink(text) {
        urlOpener.invoke(link)
      }
    }
  }
}
