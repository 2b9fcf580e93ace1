/*
 * Connects the account manager's authentication event flow to an AuthEventCollector built from the
 * injected window, snackbar, translation, statistics, notification and OS services. collect
 * returns only when that flow completes, so callers should run it in its own coroutine.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIWindowManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager

import name.kropp.kotlinx.gettext.I18n

class AuthEventSubscription(
  private val accountManager: AccountManager,
  private val uiWindowManager: UIWindowManager,
  private val snackbarManager: SnackbarManager,
  private val i18n: I18n,
  private val statisticsManager: StatisticsManager,
  private val notifications: Notifications,
  private val osIntegrationManager: OSIntegrationManager
) {

  /**
   * Builds a new collector on each call, so two calls give two independent subscribers.
   */
  suspend fun collect() {
    accountManager.authEvent.collect(
      collector = AuthEventCollector(
        uiWindowManager = uiWindowManager,
        snackbarManager = snackbarManager,
        i18n = i18n,
        statisticsManager = statisticsManager,
        notifications = notifications,
        osIntegrationManager = osIntegrationManager,
      )
    )
  }
}
