/*
 * Turns each license-agreement request collected from a flow into an indefinite notification, and
 * holds the collector until that request is answered. emit creates the notification inside a
 * change transaction, then suspends on the request's continuation while using the notification
 * entity, so the next request is not collected until this one completes. The primary button
 * launches the manager's user agreement job with the request in the collector's scope, and the
 * secondary link completes the continuation with false.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.enterprise.tools.ShowLicenseAgreement
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.NotificationsHandlerScope
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Shared category for every notification built here; the first argument is the category id and the
 * label is translated.
 */
internal val EnterpriseEulaNotifications = NotificationCategory("enterprise-eula", trl("User agreements"))

class EulaNotificationCollector(
  private val coroutineScope: CoroutineScope,
  private val uiLicenseAgreementManager: UILicenseAgreementManager
) : FlowCollector<ShowLicenseAgreement> {

  override suspend fun emit(value: ShowLicenseAgreement) {
    // showNotification needs a ChangeScope, so the notification is created inside change and its
    // entity is returned out of the transaction.
    val entity = change {
      emitNotification(value, coroutineScope, uiLicenseAgreementManager)
    }
    // Suspends until the continuation is completed, either by the cancel link below or by whatever
    // else holds the request, such as the user agreement job.
    useEntity(entity) {
      value.continuation.await()
    }
  }

  private fun openUserAgreement(
    coroutineScope: CoroutineScope,
    uiLicenseAgreementManager: UILicenseAgreementManager,
    notificationContext: ShowLicenseAgreement,
    notificationsHandlerScope: NotificationsHandlerScope
  ) {
    // Launched rather than called so the click handler returns at once; the job runs in the
    // collector's scope and receives the same request whose continuation emit awaits.
    coroutineScope.launch { uiLicenseAgreementManager.userAgreementJob(notificationContext) }
  }

  private fun cancelInstallation(
    notificationContext: ShowLicenseAgreement,
    notificationsHandlerScope: NotificationsHandlerScope
  ) {
    // Completing with false resumes the await in emit, which ends the wait for this request.
    notificationContext.continuation.complete(false)
  }

  private fun ChangeScope.emitNotification(
      showLicenseAgreement: ShowLicenseAgreement,
      coroutineScope: CoroutineScope,
      uiLicenseAgreementManager: UILicenseAgreementManager
  ): NotificationEntity = showNotification(
    category = EnterpriseEulaNotifications,
    title = trl("Installation paused"),
    icon = NotificationIcon.info,
    severity = NotificationSeverity.Generic,
    description = trl(
      "Review the {{toolName}}'s User Agreement to proceed with the installation",
      "toolName" to showLicenseAgreement.toolName,
    ),
    buttonAction = NotificationButton.primary(trl("Open User Agreement")) {
      openUserAgreement(coroutineScope, uiLicenseAgreementManager, showLicenseAgreement, it)
    },
    secondaryActions = listOf(
      NotificationLink.default(trl("Cancel installation")) {
        cancelInstallation(showLicenseAgreement, this)
      }
    ),
    duration = NotificationDuration.Indefinite
  )
}
