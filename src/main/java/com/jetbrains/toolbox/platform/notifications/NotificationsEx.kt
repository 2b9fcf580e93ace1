/*
 * Helpers that show notifications, mostly in a shared miscellaneous category. Info and error
 * notifications are short-lived. The ok/cancel variant ties a primary button and an optional
 * cancel link to a CompletableDeferred, and records a handle entity that links the notification to
 * that deferred. The suspending variant creates the deferred, shows the notification inside a
 * change transaction, then waits for the user's choice.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import fleet.kernel.change
import kotlinx.coroutines.CompletableDeferred

private val MiscNotifications = NotificationCategory("misc", trl("Miscellaneous"))

context(_: ChangeScope)
fun showInfoNotification(text: LocalizableString): NotificationEntity =
  showNotification(MiscNotifications, text, null, NotificationSeverity.Generic, duration = NotificationDuration.Short)

context(_: ChangeScope)
fun showErrorNotification(text: LocalizableString): NotificationEntity =
  showNotification(MiscNotifications, text, NotificationIcon.error, NotificationSeverity.Error, duration = NotificationDuration.Short)

context(_: ChangeScope)
fun showOkCancelNotification(text: LocalizableString, description: LocalizableString? = null, category: NotificationCategory = MiscNotifications, okText: LocalizableString = trl("OK"), cancelText: LocalizableString? = trl("Cancel"), duration: NotificationDuration = NotificationDuration.Indefinite, outcome: CompletableDeferred<NotificationOkCancelOutcome>): NotificationEntity {
  val ok = NotificationButton.primary(okText) {
    // CompletableDeferred accepts only its first completion, so whichever of OK or Cancel is
    // clicked first decides the outcome.
    outcome.complete(NotificationOkCancelOutcome.Ok)
  }
  // A null cancelText leaves out the link, so in this code only the OK button completes the
  // outcome.
  val cancel = if (cancelText == null) null else NotificationLink.default(cancelText) {
    outcome.complete(NotificationOkCancelOutcome.Cancel)
  }

  return showNotification(category, text, null, NotificationSeverity.Generic, description, ok, listOfNotNull(cancel), duration).also {
    // The handle entity is created through the same ChangeScope, so it is stored in the same
    // transaction as the notification it refers to.
    with(NotificationOkCancelHandleEntity) { contextOf<ChangeScope>().new(it, outcome) }
  }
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
  // The wait starts only after change returns, so the transaction is not held open. It suspends
  // until a click completes outcome or the coroutine is cancelled.
  return outcome.await()
}
