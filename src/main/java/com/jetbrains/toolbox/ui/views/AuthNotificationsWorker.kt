package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal val AuthNotifications = NotificationCategory("auth", trl("Authentication"))

/**
 * Once the window has been shown, tells the user whenever the active JetBrains Account's session has expired.
 * A newer account (a new login) withdraws the notification of the one before.
 */
fun authNotificationsWorker(
  coroutineScope: CoroutineScope,
  windowManager: WindowManager,
  accountManager: AccountManager,
  statisticsManager: StatisticsManager,
  urlHandler: UrlHandler,
) {
  val notifyIfExpired = SessionExpiredNotifier(statisticsManager, urlHandler, accountManager.jba)
  coroutineScope.launch {
    windowManager.windowState.first { it == WindowState.Shown }
    accountManager.jba.activeAccount.collectLatest { notifyIfExpired(it) }
  }
}

/** Holds the expired-session notification until the notifier is cancelled; useEntity then deletes it. */
internal class ExpiredSessionEntityAction : suspend (CoroutineScope, NotificationEntity) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, notification: NotificationEntity) {
    awaitCancellation()
  }
}
