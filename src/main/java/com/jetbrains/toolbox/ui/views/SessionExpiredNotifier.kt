/*
 * Shows a warning notification when a JetBrains account session has expired, and lets the user
 * start a new login from its button. The caller invokes the notifier with the current account. The
 * notification is built inside a change transaction and then passed to ExpiredSessionEntityAction
 * through useEntity. Pressing the button logs a login counter event, asks the account provider to
 * start a login and opens the resulting URL.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationPresentationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import fleet.kernel.useEntity

internal class SessionExpiredNotifier(
    private val statisticsManager: StatisticsManager,
    private val urlHandler: UrlHandler,
    private val accountJbaProvider: JetBrainsAccountProvider
) {

    suspend operator fun invoke(account: JetBrainsAccount?) {
        // A null account, or one that has not expired, produces no notification.
        if (account == null || !account.expired) return
        val notification = change { createExpiredNotification() }
        notification.useEntity(ExpiredSessionEntityAction())
    }

    private fun openLoginUrl() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.LOGIN,
            FusEnums.UIGenerator.MOUSE,
            "Unknown"
        )
        // The URL comes from the provider's login start, so the login is initiated before the URL
        // is opened.
        val url = accountJbaProvider.initiateLogin()
        urlHandler.openUrl(url)
    }

    private fun ChangeScope.createExpiredNotification(): NotificationEntity {
        val message = trl("Your session has expired. Please log in again.")
        return showNotification(
            AuthNotifications,
            title = message,
            icon = NotificationIcon.warning,
            severity = NotificationSeverity.Warning,
            duration = NotificationDuration.Indefinite,
            buttonAction = NotificationButton.primary(trl("Log in")) {
                openLoginUrl()
            }
        ).also {
            // Together with the indefinite duration, marking the entity not closable keeps the
            // user from dismissing the notification.
            NotificationPresentationEntity.getOrNew(it).setClosable(false)
        }
    }
}
