/*
 * Wraps the generic notification call with preset categories, severities and dismiss times, and
 * turns an OK/Cancel notification into an awaitable answer. The info and error helpers differ only
 * in icon and severity. The OK/Cancel variant must run inside a change scope: its button callbacks
 * complete a caller-supplied deferred, and it stores a handle entity pairing the notification with
 * that deferred. The suspending variant creates the deferred, opens its own change to show the
 * notification, and then awaits the outcome after the change has finished.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

import fleet.kernel.change

import kotlinx.coroutines.CompletableDeferred

/**
 * Default category for every helper here unless the OK/Cancel caller passes another one.
 */
private val MiscNotifications = NotificationCategory("misc", trl("Miscellaneous"))

/**
 * Displays a short-lived informational notification in the miscellaneous category.
 */
context(_: ChangeScope)
fun showInfoNotification(text: LocalizableString): NotificationEntity {
  return showNotification(MiscNotifications, text, null, NotificationSeverity.Generic, autoDismissDuration = NotificationDuration.Short)
}

/**
 * Displays a short-lived error notification in the miscellaneous category.
 */
context(_: ChangeScope)
fun showErrorNotification(text: LocalizableString): NotificationEntity {
  return showNotification(MiscNotifications, text, NotificationIcon.error, NotificationSeverity.Error, autoDismissDuration = NotificationDuration.Short)
}

context(_: ChangeScope)
fun showOkCancelNotification(
  text: LocalizableString,
  description: LocalizableString? = null,
  category: NotificationCategory = MiscNotifications,
  okText: LocalizableString = trl("OK"),
  cancelText: LocalizableString? = trl("Cancel"),
  duration: NotificationDuration = NotificationDuration.Indefinite,
  outcome: CompletableDeferred<NotificationOkCancelOutcome>,
):NotificationEntity {
  val okAction = NotificationButton.primary(okText) {
    // A CompletableDeferred can be completed only once, so whichever of OK or Cancel fires first
    // decides the outcome and later clicks have no effect.
    outcome.complete(NotificationOkCancelOutcome.Ok)
  }
  // A null cancelText yields no link, so listOfNotNull gives an empty button list and OK is the
  // only choice.
  val cancelAction = cancelText?.let {
    NotificationLink.default(it) { outcome.complete(NotificationOkCancelOutcome.Cancel) }
  }

  val notification = showNotification(
    category = category,
    text = text,
    null,
    NotificationSeverity.Generic,
    description = description,
    primaryButton = okAction,
    buttons = listOfNotNull(cancelAction),
    autoDismissDuration = duration
  )

  // Records the notification together with its outcome deferred, so the two can be found together
  // later.
  NotificationOkCancelHandleEntity.new(notification, outcome)
  return notification
}

suspend fun showOkCancelNotificationWithResult(
  text: LocalizableString,
  description: LocalizableString? = null,
  category: NotificationCategory = MiscNotifications,
  okText: LocalizableString = trl("OK"),
  cancelText: LocalizableString? = trl("Cancel"),
  duration: NotificationDuration = NotificationDuration.Indefinite,
):NotificationOkCancelOutcome {
  val outcome = CompletableDeferred<NotificationOkCancelOutcome>()
  change {
    showOkCancelNotification(
      text = text,
      description = description,
      category = category,
      okText = okText,
      cancelText = cancelText,
      duration = duration,
      outcome = outcome
    )
  }
  // The await sits outside the change block, so the notification is shown before this suspends
  // until something completes the outcome.
  return outcome.await()
}
